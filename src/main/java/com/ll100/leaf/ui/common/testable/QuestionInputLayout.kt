/*
 * Overlays answer blanks on a question's text and colors them by the submitted answer's status.
 * layoutInputViews must run first, because it creates one InputBlankView per entry of
 * inputGroup.inputMapping and fills inputViews, which showAnswer, fillAnswer and the state methods
 * all read. Tapping the layout reports the input and its group's children to the bridge, unless
 * the presenter is playing.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.SubmissionStatus

@SuppressLint("ViewConstructor")
class QuestionInputLayout(
  context: Context?,
  val inputGroup: InputGroupState,
  val input: QuestionInput,
  val bridge: DetailsCallback?,
  val props: QuestionProps
  ) : RelativeLayout(context) {

  /**
   * Keyed by the inputMapping id; for char questions that id is also the index of the answer
   * character shown in that blank.
   */
  lateinit var inputViews: MutableMap<Int, InputBlankView>

  fun submitInput() {
    bridge?.onSelect(input, inputGroup.inputGroupElement.children)
  }

  fun layoutInputViews(layout: Layout, lineLeading: Int) {
    inputViews = HashMap()
    for ((id, span) in inputGroup.inputMapping) {
      val inputView = InputBlankView(context)
      // TextView location is based on question content view. So it's not related with screen coordinate.
      // It's bounds coordinate. should not add paddings.
      val bounds = Rect()
      layout.getLineBounds(layout.getLineForOffset(span.first), bounds)

      // Each span pairs a text offset with a blank width. The blank's left margin is the x
      // position of that offset minus lineLeading, so an offset at 120.7 with lineLeading 20 gives
      // a margin of 100.
      val centralHorizon = layout.getPrimaryHorizontal(span.first)
      val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      lp.leftMargin = (centralHorizon - lineLeading).toInt()
      lp.width = span.second
      inputViews[id] = inputView
      this.addView(inputView, lp)
    }

    // While the presenter is playing, no click listener is set, so taps do not submit.
    if (props.presenter!!.isPlaying) {
      return
    }
    setOnClickListener {
      submitInput()
    }
  }

  /**
   * A null answer, or one with any other status, shows the neutral state and empty blanks.
   */
  fun showAnswer(question: Question, answer: QuestionAnswer?) {
    if (answer?.status == SubmissionStatus.wrong) {
      showWrongState()
    } else if (answer?.status == SubmissionStatus.correct) {
      showCorrectState()
    } else {
      showNeutralState()
    }

    fillAnswer((answer?.answerText ?: "").toCharArray(), question)
  }

  fun applyDefaultBackground() {
    this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input)
    // Alpha 50 out of 255 keeps the drawable faint.
    background.alpha = 50
  }

  fun showWrongState() {
    this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_wrong)
    for (inputView in inputViews.values) {
      inputView.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
      inputView.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
    }
    background.alpha = 50
  }

  fun showCorrectState() {
    this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_right)
    for (inputView in inputViews.values) {
      inputView.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_correct))
      inputView.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
    }
    background.alpha = 50
  }

  fun fillAnswer(chars: CharArray, question: Question) {
    // Input questions show the whole answer in every blank. Char questions give blank i the i-th
    // character, so "ab" across ids 0, 1 and 2 shows "a", "b" and an empty blank.
    if (question.type == QuestionType.input) {
      for ((_, inputView) in inputViews) {
        inputView.setAnswer(String(chars))
      }
    } else if (question.type == QuestionType.char) {
      for ((i, inputView) in inputViews) {
        if (i < chars.size) {
          inputView.setAnswer(chars[i].toString())
        } else {
          inputView.setAnswer("")
        }
      }
    }
  }

  fun showNeutralState() {
    this.background = null
    for (inputView in inputViews.values) {
      inputView.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.testable_text_color))
    }
  }

}
