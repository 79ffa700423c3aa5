/*
 * Extends BaseProps with the question, its number, score and check flags, and the shared state
 * that views read answers from.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import java.math.BigDecimal

class QuestionProps(
        textSize: Float,
        parentWidth: Int,
        val question: Question,
        public var questionNo: String?,
        val presenter: TestableState?,
        entryId: Long,
        textColor: Int,
        val score: BigDecimal?,
        val manualCheck: Boolean,
        private val readOnly: Boolean,
        style: MutableList<String> = mutableListOf()) : BaseProps(textSize, parentWidth, entryId, textColor, style) {
    /**
     * Returns a new QuestionProps that shares the question, presenter and style list with this
     * one.
     */
    override fun copy(): QuestionProps {
        return this.duplicate()
    }

    fun duplicate() = QuestionProps(
            this.textSize,
            this.parentWidth,
            this.question,
            this.questionNo,
            this.presenter,
            this.entryId,
            this.textColor,
            this.score,
            this.manualCheck,
            this.readOnly,
            this.style)

    /**
     * For example, "3" becomes "3.  ". The result is null when the question hides its number or
     * the number is null or empty.
     */
    fun formatQuestionNo(): String?
    {
        val questionNo = this.questionNo
        return if (this.question.hideNo || questionNo.isNullOrEmpty()) null else questionNo + ".  "
    }
}
