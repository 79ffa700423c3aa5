package com.ll100.leaf.ui.common.testable

import java.math.BigDecimal

/**
 * What the evaluation of one question's recording gave: a score, or the recognised text.
 */
class ResponseRecord(val questionId: Long, val score: BigDecimal?, val answerText: String?)
