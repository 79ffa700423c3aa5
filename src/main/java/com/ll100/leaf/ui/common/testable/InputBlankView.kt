/*
 * A centered blank for one answer slot, built from the bg_input_view layout, which supplies the
 * answer text view and the blank view that QuestionInputLayout recolors.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import kotterknife.bindView

class InputBlankView(context: Context?) : LinearLayout(context) {

  val answerTextView: TextView by bindView(R.id.input_answer_text)
  val answerBlankView: View by bindView(R.id.input_answer_blank)

  init {
    gravity = Gravity.CENTER
    // Taps do not give this view focus.
    isFocusableInTouchMode = false
    LayoutInflater.from(context).inflate(R.layout.bg_input_view, this)
  }

  fun setAnswer(answerText: String) {
    this.answerTextView.text = answerText
  }
}
