/*
 * Holds a city's identifiers, name and the name of its province.
 */
package com.ll100.leaf.model

class City : Entity() {
    /**
     * Defaults to 0 until set.
     */
    var provinceId: Long = 0
    lateinit var code: String
    lateinit var name: String
    lateinit var provinceName: String
}
