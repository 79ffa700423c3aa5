/*
 * Lays out a horizontal row of the question's content: plain labels for StyledText elements and
 * one single-line EditText for each BlankElement. bind() stores the question input and shared
 * state, then builds the row. Each blank starts with the saved answer from the presenter's answer
 * map and a width taken from the input's size code. Typing in a blank, or filling it through
 * fillFocusedEditText, reports the text through onUserInput. A Done or Next key, or filling the
 * last blank, calls onReturn.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.common.KeyboardUtil
import com.ll100.leaf.model.BlankElement
import com.ll100.leaf.model.Element
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.StyledText

open class CharInputView(context: Context) : LinearLayout(context) {
    lateinit var input: QuestionInput
    lateinit var presenter: TestableState
    /**
     * Receives the new text of a blank. The blank's position is not passed on.
     */
    var onUserInput: ((String) -> Unit)? = null
    var onReturn: (() -> Unit)? = null
    /**
     * Holds the blanks in the order they appear in the content, so a list position matches the
     * index given to the watcher.
     */
    val editTexts = mutableListOf<EditText>()
    /**
     * When true, blanks get InputType.TYPE_NULL, so typing does not open a keyboard.
     */
    var readOnly = false

    init {
        setPadding(10, 10, 10, 10)
        setBackgroundColor(ContextCompat.getColor(context, R.color.user_divider_gray))
        this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        orientation = HORIZONTAL
    }

    /**
     * presenter and input must be set before addViews, because setupEditText reads both of them
     * while the blanks are created.
     */
    fun bind(input: QuestionInput, content: List<Element>, presenter: TestableState, imeOption: Int, readOnly: Boolean) {
        this.presenter = presenter
        this.input = input
        this.readOnly = readOnly

        addViews(content, imeOption)

        // first() throws NoSuchElementException if the content has no BlankElement. Only the first
        // blank gets requestFocus or hideKeyboard.
        editTexts.first().apply {
            if (readOnly) {
               requestFocus()
            } else {
                KeyboardUtil.hideKeyboard(this)
            }
        }
    }

    /**
     * Passes each edit of one blank to notifyUserInput together with that blank's position.
     */
    class CharInputWatcher(private val index: Int, private val view: CharInputView) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val s = editable.toString()
            view.notifyUserInput(s, index)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

    }

    /**
     * The width is a fraction of the screen width, and the size code is matched without regard to
     * case. For example, on a 1080 px screen "M" gives 432 and "xxs" gives 97. Unknown codes get
     * the "s" width.
     */
    fun computeWidth(size: String?): Int {
        val halfWidth = DimensUtil.getScreenWidth(context)
        return when (size?.lowercase()) {
            // A null size gets the same width as "s".
            null -> (halfWidth * 0.2).toInt()
            "xxs" -> (halfWidth * 0.09).toInt()
            "s" -> (halfWidth * 0.2).toInt()
            "m" -> (halfWidth * 0.4).toInt()
            "l" -> (halfWidth * 0.5).toInt()
            "g" -> (halfWidth * 0.7).toInt()
            "full" -> (halfWidth * 0.9).toInt()
            else -> (halfWidth * 0.2).toInt()
        }
    }

    fun addViews(content: List<Element>, imeOption: Int) {
        // The index counts blanks only, so the first blank is 0 whatever labels come before it.
        var index = -1
        for (item in content) {
            if (item is StyledText) {
                val textView = TextView(context)
                textView.text = item.content
                textView.textSize = 17f
                this@CharInputView.addView(textView)
            }

            if (item is BlankElement) {

                ++index
                // A val copy fixes this blank's index for the watcher created below.
                val thisIndex = index
                val editText = EditText(context)
                setupEditText(editText, index)
                editText.background = ContextCompat.getDrawable(context, R.drawable.edittext_question_char_input)
                editText.maxLines = 1
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(10, 0, 10, 0)
                editText.layoutParams = params
                editText.gravity = Gravity.CENTER
                // The input type is set more than once; the last assignment wins. The keyboard
                // branch replaces this value, and readOnly later replaces that.
                editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

                editText.imeOptions = imeOption

                if (input.keyboard == "number_pad") {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                } else if (input.keyboard == "ascii") {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }

                editText.addTextChangedListener(CharInputWatcher(thisIndex, this))

                editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            this@CharInputView.onReturn?.invoke()
                        }
                        // Returning false lets the IME's default action still run after onReturn.
                        return false
                    }
                })

                editTexts.add(editText)

                if (readOnly) {
                    editText.inputType = InputType.TYPE_NULL
                }
                this@CharInputView.addView(editText)
            }
        }
    }

    /**
     * Open so that an override can use the index. The base version forwards only the text.
     */
    open fun notifyUserInput(text: String, index: Int) {
        onUserInput?.invoke(text)
    }

    open fun setupEditText(editText: EditText, index: Int) {
        val answer = presenter.answerMap[input.id]
        editText.setText(answer?.answerText)
        val width = computeWidth(input.size)
        editText.width = width
    }

    /**
     * Needs a blank with focus. Otherwise indexOf returns -1 and the indexing below throws.
     */
    open fun fillFocusedEditText(text: String) {
        val editText = editTexts.firstOrNull { it.hasFocus() }
        val index = editTexts.indexOf(editText)

        editTexts[index].text = Editable.Factory.getInstance().newEditable(text)

        notifyUserInput(text, index)

        // Filling the last blank counts as finishing the row and fires onReturn.
        if (index >= editTexts.size - 1) {
            onReturn?.invoke()
        }
    }
}
