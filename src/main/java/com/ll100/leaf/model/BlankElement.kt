/*
 * A leaf element that sends visitors to their visitBlankElement callback.
 */
package com.ll100.leaf.model

class BlankElement : Element() {

    override fun accept(visitor: Visitor) {
        visitor.visitBlankElement(this@BlankElement)
    }
}
