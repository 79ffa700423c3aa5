/*
 * Courseware2 subclass whose unitText must be assigned before it is read.
 */
package com.ll100.leaf.model

class UnitElement : Courseware2() {
    lateinit var unitText: Courseware
}
