/*
 * Holds a question's explanation HTML, its correct inputs and formatted explanation records.
 */
package com.ll100.leaf.model

class QuestionExplain : Entity() {
    var questionId: Long = 0
    var explainContentHtml: String? = null
    var correctInputs: List<QuestionInput> = listOf()
    var formattedExplan: List<BaseRecord> = listOf()
}
