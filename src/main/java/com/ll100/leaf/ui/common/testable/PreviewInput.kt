/*
 * An answer display mode that carries one question input to preview.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput

class PreviewInput(val input: QuestionInput) : AnswerDisplayMode
