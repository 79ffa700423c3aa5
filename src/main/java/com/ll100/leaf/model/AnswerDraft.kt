/*
 * Keeps a saved answer value for one question input and converts it into a submittable answer.
 */
package com.ll100.leaf.model

class AnswerDraft : Entity() {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var value: String? = null

    fun toAnswerInput(): QuestionAnswer {
        val input = QuestionAnswer()
        input.questionId = questionId
        input.questionInputId = questionInputId
        input.answerText = value
        // Every converted answer starts pending, whatever the draft holds.
        input.status = SubmissionStatus.pending
        return input
    }

}
