/*
 * A heading record with a level and child elements, visited through visitParagraph.
 */
package com.ll100.leaf.model

open class HeadingNode : BaseRecord() {
    var level: Int = 0
    var children = listOf<Element>()

    override fun accept(visitor: Visitor) {
        visitor.visitParagraph(this)
    }
}
