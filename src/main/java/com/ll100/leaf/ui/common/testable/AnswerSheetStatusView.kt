/*
 * A TextView that sets a fixed string resource as its text once, when it is constructed; any later
 * setText replaces it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.ll100.bang_chinese.R

/**
 * The notice shown over an answer sheet that still waits to be checked.
 */
class AnswerSheetStatusView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        setText(R.string.answer_sheet_status_pending)
    }
}
