package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput

/**
 * Shows the given input as the secondary answer.
 */
class SecondaryInputHolder(val input: QuestionInput): AnswerDisplayMode
