/*
 * Holds one answer record: its paper index, question, optional suite and answer inputs.
 */
package com.ll100.leaf.model

class Answer() : Entity() {
    lateinit var interpretation: PaperIndex
    lateinit var question: Question
    var questionSuite: Suite? = null
    var answerInputs = listOf<QuestionAnswer>()
}
