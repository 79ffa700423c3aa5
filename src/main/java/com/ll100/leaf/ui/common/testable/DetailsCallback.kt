/*
 * Declares one callback that receives a question input and its elements.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Element
import com.ll100.leaf.model.QuestionInput

interface DetailsCallback {
    fun onSelect(questionInput: QuestionInput, elements: List<Element>)
}
