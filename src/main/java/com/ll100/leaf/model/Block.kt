/*
 * A record holding child elements, which visitors receive through visitDocument.
 */
package com.ll100.leaf.model

open class Block: BaseRecord() {
    var children = listOf<Element>()
    override fun accept(visitor: Visitor) {
        visitor.visitDocument(this)
    }
}
