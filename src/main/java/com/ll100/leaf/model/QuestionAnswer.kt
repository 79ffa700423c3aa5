/*
 * Stores one answer to a question input: text, audio, attachments, score, comment and review
 * status. The second constructor copies the ids from a QuestionInput and, when auto is true, fills
 * in the answer text.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class QuestionAnswer: Entity {
    var answerAudioUrl: String? = null
    var answerMatchRate: BigDecimal? = null
    var collected: Boolean = false
    var comment: String? = null
    var score: BigDecimal? = null
    var status: SubmissionStatus = SubmissionStatus.pending
    var attachments: List<FileUpload> = ArrayList()
    var questionId: Long = 0
    var questionInputId: Long = 0
    var answerText: String? = null

    companion object {}

    constructor() : super() {

    }

    constructor(questionInput: QuestionInput, auto: Boolean = false) : this() {
        this.questionId = questionInput.questionId
        this.questionInputId = questionInput.id

        if (auto) {
            // Joins displayAnswers with spaces, so ["a","b"] gives "a b"; null displayAnswers
            // leaves answerText null.
            this.answerText = questionInput.displayAnswers?.joinToString(" ")
            // Only a non-empty joined text marks the answer correct; otherwise the status stays
            // pending.
            if (this.answerText != null && this.answerText!!.isNotEmpty()) {
                this.status = SubmissionStatus.correct
            }
        }
    }
}
