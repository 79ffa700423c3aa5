/*
 * Courseware2 entry that supplies the UnitTextHolder unit text through a lateinit field.
 */
package com.ll100.leaf.model

class UnitTextContent : Courseware2(), UnitTextHolder {
    override lateinit var unitText: Courseware

}
