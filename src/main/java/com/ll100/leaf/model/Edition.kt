/*
 * Holds an edition's name, code, subject id and a schooling flag that defaults to true.
 */
package com.ll100.leaf.model

class Edition: Entity() {
    lateinit var name: String
    lateinit var code: String
    var schooling: Boolean = true
    var subjectId: Int = 0
}
