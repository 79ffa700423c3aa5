/*
 * Holds the HTML body for the question whose id is stored here, which defaults to 0.
 */
package com.ll100.leaf.model

class QuestionContent : Entity() {
    var questionId: Long = 0
    var contentHtml: String? = null
}
