/*
 * Groups child elements; accept calls only visitContainerElement and never visits the children
 * itself.
 */
package com.ll100.leaf.model

class ContainerElement : Element() {
    var children: List<Element> = ArrayList()

    override fun accept(visitor: Visitor) {
        visitor.visitContainerElement(this@ContainerElement)
    }
}
