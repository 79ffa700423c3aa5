/*
 * Text element holding content, optional ruby and accessibility text, and style names, handed to a
 * Visitor.
 */
package com.ll100.leaf.model

class StyledText : Element {

    var content: String = ""

    var ruby: String? = null

    var contentAccessibility: String? = null

    var style: List<String> = ArrayList<String>()

    constructor()

    override fun accept(visitor: Visitor) {
        visitor.visitTable(this)
    }

}
