/*
 * Shows a single free-text answer box for a question, with an optional number label to its left.
 * The constructor builds both child views, so bindQuestion can use them right away. bindQuestion
 * fills the label and the saved answer for the question's first input. It then reports every later
 * edit through onUserInput, along with that input.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionInput
import org.jetbrains.anko.dip

class QuestionTextAreaView(context: Context, val props: QuestionProps) : LinearLayout(context) {
    lateinit var textArea: EditText
    lateinit var questionNoText: TextView
    var onUserInput: ((QuestionInput, String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        this.removeAllViews()
        val layoutParams = LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val size = context.dip(10)
        layoutParams.setMargins(size, 0, size, 0)
        this.layoutParams = layoutParams
        createChildViews()
    }

    fun bindQuestion() {
        val question = props.question
        // Requires props.presenter to be non-null and the question to have at least one input.
        // Otherwise this throws.
        val presenter = props.presenter!!
        val input = question.inputs[0]
        // The label is filled only when the question has no formatted content and does not hide
        // its number.
        if (question.formattedContent.isEmpty() && !question.hideNo) {
            val builder = SpannableStringBuilder(props.questionNo + ".  ")
            // The grey "[批改] " tag appears only when both the question and the props set
            // manualCheck.
            if (question.manualCheck&&props.manualCheck) {
                val tag = SpannableString("[批改] ")
                tag.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_secondary_color)),
                        0,
                        tag.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append(tag)
            }
            this.questionNoText.text = builder
        }
        val answer = presenter.answerMap[input.id]
        // The saved text is set before the watcher is added, so loading the answer does not fire
        // onUserInput.
        this.textArea.setText(answer?.answerText)
        this.textArea.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val s = editable.toString()
                onUserInput?.invoke(input, s)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }

    private fun createChildViews() {
        this.questionNoText = TextView(context)
        this.questionNoText.setTextSize(props.textSize)
        val noLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        noLayoutParams.setMargins(5, 0, 3, 0)
        this.questionNoText.layoutParams = noLayoutParams
        this.questionNoText.isFocusable = true
        this.questionNoText.isFocusableInTouchMode = true
        this.questionNoText.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
        addView(this.questionNoText)

        textArea = EditText(context)
        val contentLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contentLayoutParams.setMargins(5, 5, 5, 5)
        textArea.layoutParams = contentLayoutParams
        textArea.gravity = Gravity.TOP
        textArea.setPadding(5, 5, 5, 5)
        textArea.background = ContextCompat.getDrawable(context, R.drawable.bg_question_textarea)
        // Shows at least five lines and wraps text instead of keeping a single line.
        textArea.minLines = 5
        textArea.setSingleLine(false)
        this.addView(textArea)
    }
}
