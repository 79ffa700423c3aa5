/*
 * Serializable, mappable root of the visitor tree; its default accept calls visitNode.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class Node : Mappable, Serializable {

    open fun accept(visitor: Visitor) {
        visitor.visitNode(this)
    }
}
