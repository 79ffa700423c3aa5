/*
 * A Courseware2 that also carries a unitText, which must be set before it is read.
 */
package com.ll100.leaf.model

class UnitTextItem : Courseware2(), UnitTextHolder {
    override lateinit var unitText: Courseware
}
