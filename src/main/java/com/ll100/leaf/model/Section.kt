/*
 * A record with summary elements and child records, which visitors receive through visitInline.
 */
package com.ll100.leaf.model

class Section: BaseRecord() {
    var summary = listOf<Element>()
    var children = listOf<BaseRecord>()

    override fun accept(visitor: Visitor) {
        visitor.visitInline(this)
    }
}
