/*
 * Models one question: its type, subject and category, scoring and timing settings, options and
 * inputs, and parsed content records. typeText turns the type into a display label. inputScore
 * splits a whole question score across the inputs in proportion to their weights.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.math.RoundingMode

class Question : Entity() {
    lateinit var type: QuestionType
    lateinit var subject: Subject2
    lateinit var category: QuestionCategory
    var maxAttachmentsCount = 0
    var suiteId: Long? = null
    var suitePosition: String? = null
    var recordPosition: Double? = null
    var highlightPosition: Double? = null
    var hideNo: Boolean = false
    var mediaDuration: Float? = null
    var manualCheck = false
    var answerTimeout: Int? = null
    var scoreRule: ScoreKind? = null
    var collectable: Boolean = false
    var contentHtml: String? = null
    var contentAccessibility: String? = null
    var options: List<QuestionOption> = listOf()
    var inputs: List<QuestionInput> = listOf()
    var formattedContent: List<BaseRecord> = listOf()
    var formattedSolution: List<BaseRecord>? = null

    val typeText: String
        get() =  when (type) {
            QuestionType.input -> "填空题"
            QuestionType.select -> "选择题"
            QuestionType.boolean -> "是非题"
            QuestionType.char -> "填字题"
            QuestionType.textarea -> "文本题"
            QuestionType.dialog -> "对话题"
            QuestionType.speech -> "朗读题"
            else -> "未知"
        }

    // Share of the score that belongs to the given input, by its weight among all inputs
    fun inputScore(inputId: Long, score: BigDecimal): BigDecimal {
        // Sums the weights of every input; with no inputs the total stays zero, and the division
        // below then throws ArithmeticException.
        var totalWeight = BigDecimal.ZERO

        inputs.map { it.weight }.forEach {
            totalWeight = totalWeight.add(it)
        }

        // Throws NullPointerException when no input carries the given id.
        val matched = inputs.firstOrNull { it.id == inputId }!!

        val weighted = score.multiply(matched.weight)

        // The result keeps the scale of the product. For example, a score of 10 with weights 1 and
        // 3 and the weight-3 input gives 30/4 = 7.5, which HALF_EVEN rounds to 8.
        return weighted.divide(totalWeight, RoundingMode.HALF_EVEN)
    }
}
