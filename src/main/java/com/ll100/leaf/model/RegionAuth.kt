/*
 * Holds a name, an authcode and a list of region strings.
 */
package com.ll100.leaf.model

class RegionAuth : Entity {
    lateinit var name: String
    lateinit var authcode: String
    var region: List<String> = ArrayList<String>()

    constructor() {

    }
}
