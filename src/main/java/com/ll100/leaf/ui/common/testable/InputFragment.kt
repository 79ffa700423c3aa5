/*
 * Shows the answer input for whichever question input the user selects on a test page, and saves
 * what the user types into the presenter's answer map. onSelect picks an input view by question
 * type and fills inputLayout with it. If the question has options, it also adds an option list to
 * flowLayout that types the chosen text into the focused field. The keyboard is created in
 * onViewReady and released in onDestroyView. onPause and clearInput empty the layouts.
 */
package com.ll100.leaf.ui.common.testable

import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.lib.keyboard.Keyboard
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Element
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

open class InputFragment : AudioCell(), Keyboard.Listener {

  /**
   * Only onViewReady sets this, so the !! in onDestroyView requires onViewReady to have run first.
   */
  private var keyboard: Keyboard? = null

  val inputLayout: LinearLayout by bindView(R.id.test_paper_input_layout)

  val flowLayout: LinearLayout by bindView(R.id.input_content_layout)

  override fun onViewReady() {
    super.onViewReady()
    this.keyboard = Keyboard(this.activity).apply {
      setListener(this@InputFragment)
    }
  }

  /**
   * Once rendering ends, only direct children of contentLayout that are PropsContainerView get
   * refreshChildren.
   */
  override fun onRenderFinished() {
    (0 until this.contentLayout.childCount).forEach {
      val container = this.contentLayout.getChildAt(it)
      if (container is PropsContainerView) {
        container.refreshChildren()
      }
    }
  }

  /**
   * The selected input's question must be on this page, or the !! throws. Char-type questions get
   * a CharBoxInput and all others a CharInputView.
   */
  override fun onSelect(input: QuestionInput, content: List<Element>) {
    this.dispatchEvent(SecondaryInputHolder(input))
    val question = this.page.questions.firstOrNull { it.id == input.questionId }!!
    val inputView: CharInputView =
      if (question.type == QuestionType.char) CharBoxInput(userBaseActivity) else CharInputView(
        userBaseActivity
      )
    // Both layouts are cleared first, so only the newly selected input and its option list are
    // shown.
    this.inputLayout.removeAllViews()
    this.flowLayout.removeAllViews()
    // Each change builds a new QuestionAnswer keyed by questionInputId, so later text replaces the
    // earlier answer for the same input.
    inputView.onUserInput = { text ->
      QuestionAnswer(input).apply {
        this.answerText = text
        this@InputFragment.presenter.answerMap.put(this.questionInputId, this)
      }
      this@InputFragment.dispatchEvent(PrimaryInputHolder(input))
    }
    val allInputs = this.page.questions.flatMap { it.inputs }
    // The IME action is NEXT when findNextInput finds a following input, and DONE otherwise. Both
    // return handlers clear the layouts and call onCurrentInput.
    val imeAction = if (findNextInput(input) != null) {
      inputView.onReturn = {
        this.inputLayout.removeAllViews()
        this.flowLayout.removeAllViews()
        this@InputFragment.onCurrentInput(input)
      }
      EditorInfo.IME_ACTION_NEXT
    } else {
      inputView.onReturn = {
        this.inputLayout.removeAllViews()
        this.flowLayout.removeAllViews()
        this@InputFragment.onCurrentInput(input)
      }
      EditorInfo.IME_ACTION_DONE
    }
    val options = question.options
    val haveOptions = options.isNotEmpty()
    inputView.bind(input, content, this.presenter, imeAction, haveOptions)
    this.inputLayout.addView(inputView)
    // For example, a question with three options gets a SelectOptionView with those three. Picking
    // one calls fillFocusedEditText with its text.
    if (haveOptions) {
      val optionView = SelectOptionView(this.userBaseActivity)
      optionView.setup(options)
      optionView.onSelect = { text ->
        inputView.fillFocusedEditText(text)
      }
      this.flowLayout.addView(optionView)
    }
  }

  override fun clearInput() {
    this.inputLayout.removeAllViews()
  }

  override fun onDestroyView() {
    this.keyboard!!.release()
    this.flowLayout.removeAllViews()
    super.onDestroyView()
  }

  override fun onPause() {
    this.inputLayout.removeAllViews()
    this.flowLayout.removeAllViews()
    super.onPause()
  }

  fun onPageChanged(position: Int) {
  }

  companion object {
    fun newInstance(
      position: Int,
      presenter: TestableState,
      webViewPager: ScrollControlViewPager,
      attachmentsEnabled: Boolean,
      solutionVisible: Boolean,
      readOnly: Boolean
    ): InputFragment {
      return InputFragment().apply {
        this.presenter = presenter
        this.viewPager = webViewPager
        // Only position goes into the arguments bundle. The other values are assigned directly to
        // fields of the new instance.
        this.arguments = bundleOf(
          "position" to position
        )
        this.attachmentsEnabled = attachmentsEnabled
        this.solutionVisible = solutionVisible
        this.readOnly = readOnly
      }
    }
  }
}
