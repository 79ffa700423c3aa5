/*
 * A knowledge tree node: parentId links upward and knowledges holds the children.
 */
package com.ll100.leaf.model

class Knowledge : Entity() {
    lateinit var name: String
    var parentId: Long = 0
    var knowledges: MutableList<Knowledge> = ArrayList()
}
