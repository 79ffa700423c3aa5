/*
 * An AnswerDisplayMode carrying one showAnswer flag.
 */
package com.ll100.leaf.ui.common.testable

class ShowAnswerOption(val showAnswer: Boolean) : AnswerDisplayMode
