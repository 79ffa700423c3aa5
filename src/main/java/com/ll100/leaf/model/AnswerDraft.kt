package com.ll100.leaf.model

class AnswerDraft : Entity() {
    var questionId: Long = 0
    var questionInputId: Long = 0
    var value: String? = null

    /**
     * Builds a pending answer from the draft; a null value passes through as null answer text.
     */
    fun toAnswerInput(): QuestionAnswer {
        val input = QuestionAnswer()
        input.setQuestionId(questionId)
        input.setQuestionInputId(questionInputId)
        input.setAnswerText(value)
        input.setStatus(SubmissionStatus.pending)
        return input
    }

}
