/*
 * Describes one answer blank of a question: its name, size, keyboard, and accepted and displayed
 * answers.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class QuestionInput : Entity() {
    lateinit var inputName: String
    var questionId: Long = 0
    var size: String? = null
    var correctAnswers: List<String> = listOf()
    var displayAnswers: List<String>? = null
    lateinit var keyboard: String
    /**
     * Question.inputScore reads this, so it must be assigned before that call.
     */
    lateinit var weight: BigDecimal
}
