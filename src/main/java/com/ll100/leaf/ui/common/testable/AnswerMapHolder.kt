/*
 * Exposes a mutable map of question answers keyed by Long ids.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionAnswer

interface AnswerMapHolder {
    val answerMap: MutableMap<Long, QuestionAnswer>
}
