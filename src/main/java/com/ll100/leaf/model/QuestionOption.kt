/*
 * A selectable option of a question, with its value plus HTML and parsed content.
 */
package com.ll100.leaf.model

class QuestionOption: Entity() {
    var contentHtml: String? = null
    lateinit var value: String
    var formattedContent: List<Element> = listOf()
}
