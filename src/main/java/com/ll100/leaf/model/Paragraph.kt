/*
 * Paragraph record that reaches visitors through visitTextNode, not visitParagraph.
 */
package com.ll100.leaf.model

class Paragraph : BaseRecord() {

    override fun accept(visitor: Visitor) {
        visitor.visitTextNode(this)
    }
}
