/*
 * Renders one question's text in a HighlightTextView and overlays a QuestionInputLayout for each
 * input group, placed over the text span that the group covers. Callers first hand over the
 * spanned text and a map from input index to group state through showText. They then call
 * loadInputGroups or addInputGroupViews, which post their work so that they measure only after the
 * text has a layout. onEvent routes answer-display events by runtime type to handlers. Those
 * handlers find each overlay in inputGroupViews by the same input index, so they rely on the
 * overlays already having been built.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.SpannableStringBuilder
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAnswer

class TestableView(val env: Context, val props: QuestionProps, val sessionContext: Dimensions, val bridge: DetailsCallback?) : RelativeLayout(env!!) {
  /**
   * This map is filled only inside the posted layout callbacks, and every handler looks it up with
   * !!, so an event handled before those callbacks run throws.
   */
  val inputGroupViews: MutableMap<Int, QuestionInputLayout> = HashMap();
  val textView = HighlightTextView(env, props)
  var inputGroupMapping: Map<Int, InputGroupState> = HashMap()
  /**
   * Records whether the warning colour is currently applied, so that onHighlightChanged recolours
   * and invalidates only when the state flips.
   */
  var highlight = false

  init {
    // The view takes the full width and wraps its content height, with a 20-pixel bottom margin.
    layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
      it.setMargins(0, 0, 0, 20)
    }
  }

  fun showText(builder: SpannableStringBuilder, inputGroupMapping: Map<Int, InputGroupState>) {
    // The keys index into question.inputs, and each value's index and count serve as the start and
    // end text offsets of that group.
    this.inputGroupMapping = inputGroupMapping
    textView.text = builder
    textView.setTextColor(props.textColor)
    addView(textView)
  }

  fun onInputAnswer(event: PrimaryInputHolder) {
    val question = props.question
    // Only the overlay whose input id matches the event is refilled, using the presenter's saved
    // answer text, or an empty array when no answer exists.
    this.inputGroupMapping.forEach { (inputIdx, _) ->
      val inputLayout = inputGroupViews[inputIdx]!!
      val input = question.inputs[inputIdx]
      if (event.input.id == input.id) {
        val answerText = props.presenter!!.answerMap[input.id]?.answerText ?: ""
        inputLayout.fillAnswer(answerText.toCharArray(), question)
      }
    }
  }

  fun onInputClear(event: SecondaryInputHolder) {
    this.inputGroupMapping.forEach { (inputIdx, _) ->
      val input = props.question.inputs[inputIdx]
      val inputLayout = inputGroupViews[inputIdx]!!
      // The matching input gets its default background, and every other input in this view returns
      // to the neutral state.
      if (event.input.id == input.id) {
        inputLayout.applyDefaultBackground()
      } else {
        inputLayout.showNeutralState()
      }
    }
  }

  fun onAnswerSaved(event: PreviewInput) {
    this.inputGroupMapping.forEach { (inputIdx, _) ->
      val inputLayout = inputGroupViews[inputIdx]!!
      if (event.input == inputLayout.input) {
        // The no-argument Handler binds to the calling thread's Looper, so this has to run on a
        // Looper thread; submission happens 500 ms later.
        Handler().postDelayed(InputViewRunnable(inputLayout), 500)
      }
    }
  }

  fun onHighlightChanged(event: EntryRef) {
    // Every view receives the same event, but only the view whose entryId matches turns
    // warning-coloured, while the others revert.
    if (event.entryId == props.entryId) {
      if (highlight == false) {
        highlight = true
        textView.setTextColor(ContextCompat.getColor(env, R.color.warning))
        textView.invalidate()
      }
    } else {
      if (highlight == true) {
        highlight = false
        textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
        textView.invalidate()
      }
    }
  }

  /**
   * Each type check is independent, so an event that implements several of these types reaches
   * every matching handler, in this order.
   */
  fun onEvent(event: AnswerDisplayMode) {
    if (event is PrimaryInputHolder) {
      onInputAnswer(event)
    }

    if (event is SecondaryInputHolder) {
      onInputClear(event)
    }

    if (event is PreviewInput) {
      onAnswerSaved(event)
    }

    if (event is EntryRef) {
      onHighlightChanged(event)
    }
    if (event is ShowAnswerOption) {
      onResult(event)
    }
  }

  private fun onResult(event: ShowAnswerOption) {
    val question = props.question
    val displayResult = event.showAnswer
    val presenter = props.presenter!!
    if (!inputGroupViews.isEmpty()) {
      this.inputGroupMapping.forEach { (inputIdx, _) ->
        val input = question.inputs[inputIdx]
        val inputLayout = inputGroupViews[inputIdx]!!
        val answer = presenter.answerMap.get(input.id)
        applyResult(displayResult, inputLayout, question, answer)
        // When results are hidden, the answers are also blanked after the neutral state is
        // applied.
        if (displayResult != true) {
          inputLayout.fillAnswer(CharArray(0), question)
        }
      }
    }
  }

  /**
   * Converts the character offsets start and end into a box inside this layout. For example, with
   * start at x=40 and end at x=160 on the same line, leftMargin is 40, topMargin is that line's
   * top, and the width is 120.
   */
  private fun computeInputParams(layout: Layout, start: Int, end: Int): RelativeLayout.LayoutParams {
    val startLineBound = Rect()
    val startLine = layout.getLineForOffset(start)
    layout.getLineBounds(startLine, startLineBound)
    val topMargin = startLineBound.top

    val leftMargin = layout.getPrimaryHorizontal(start)
    val rightMargin = layout.getPrimaryHorizontal(end)

    val inputParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val endLine = layout.getLineForOffset(end)
    // The group wraps onto the next line: place it at the start of the end line
    if (endLine != startLine && rightMargin - leftMargin < 0) {
      inputParams.leftMargin = 0
      val endLineBound = Rect()
      layout.getLineBounds(endLine, endLineBound)
      inputParams.topMargin = endLineBound.top
    } else {
      inputParams.leftMargin = leftMargin.toInt()
      inputParams.topMargin = topMargin
    }
    // In the wrapped case leftMargin is 0, so the width equals the end's x position on the end
    // line; for example, an end at x=90 gives a width of 90.
    inputParams.width = (rightMargin - inputParams.leftMargin).toInt()
    return inputParams
  }

  fun loadInputGroups(): Unit {
    val question = props.question
    val inputs = question.inputs
    // The TextView has no layout until it has been measured, and posting defers this work until
    // then; if the layout is still null, nothing is added.
    textView.post {
      val layout = textView.layout
      if (layout != null) {
        inputGroupMapping.forEach { (inputIdx, context) ->
          val start = context.index
          val end = context.count
          val inputParams = computeInputParams(layout, start, end)

          val input = inputs[inputIdx]
          val inputLayout = QuestionInputLayout(env, context, input, bridge, props)
          // The overlay arranges its own child views relative to its left edge within the text
          // layout.
          inputLayout.layoutInputViews(layout, inputParams.leftMargin)
          inputGroupViews.put(inputIdx, inputLayout)
          val presenter = props.presenter
          // The overlay is prefilled from the saved answer, and autoAdvance then chooses between
          // showing results right away and the neutral state.
          val answer = presenter?.answerMap!![input.id]
          val answerText = answer?.answerText ?: ""
          inputLayout.fillAnswer(answerText.toCharArray(), question)
          val isAutoAdvance = presenter.autoAdvance
          applyResult(isAutoAdvance, inputLayout, question, answer)

          addView(inputLayout, inputParams)
        }
      }
    }
  }

  private fun applyResult(displayResult: Boolean, inputLayout: QuestionInputLayout, question: Question, answer: QuestionAnswer?) {
    // The neutral branch also resets the shared text colour to the default, which clears any
    // warning highlight.
    if (displayResult) {
      inputLayout.showAnswer(question, answer)
    } else {
      inputLayout.showNeutralState()
      textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
      textView.invalidate()
    }
  }

  /**
   * Places overlays the same way as loadInputGroups, but it neither fills answers nor applies a
   * result state.
   */
  fun addInputGroupViews(): Unit {
    val inputs = props.question.inputs
    textView.post {
      val layout = textView.layout
      inputGroupMapping.forEach { (inputIdx, context) ->
        val start = context.index
        val end = context.count
        val inputParams = computeInputParams(layout, start, end)

        val input = inputs[inputIdx]
        val inputLayout = QuestionInputLayout(env, context, input, bridge, props)
        inputLayout.layoutInputViews(layout, inputParams.leftMargin)
        inputGroupViews.put(inputIdx, inputLayout)
        addView(inputLayout, inputParams)
      }
    }
  }
}
