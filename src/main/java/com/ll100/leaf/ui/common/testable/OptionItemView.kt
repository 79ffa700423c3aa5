/*
 * Shows one choice option: a label view holding the option value, and a HighlightTextView
 * rendering its formatted content. The selection and answer-check methods restyle the label and
 * the content text. The content view only exists after bindOption, so select-style calls before
 * binding throw on the lateinit textView. onCheckResult reads the stored props to compare this
 * option's label with the saved answer and picks a style.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionOption
import com.ll100.leaf.model.SubmissionStatus
import org.jetbrains.anko.dip

class OptionItemView(context: Context): LinearLayout(context) {
    lateinit var textView: HighlightTextView
    lateinit var props: QuestionProps
    var onUserInput: ((QuestionInput, String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.content_question_option_item, this)
    }

    /**
     * These initializers run after the init block above because Kotlin runs them in declaration
     * order. That way findViewById sees the inflated layout.
     */
    val optionTextView = findViewById<TextView>(R.id.option_value_text)
    val optionValueLayout = findViewById<LinearLayout>(R.id.option_text_layout)

    fun bindOption(option: QuestionOption, props: QuestionProps) {
        optionTextView.text = option.value
        this.props = props

        textView = HighlightTextView(context, props)
        // Narrows the width on the props object itself before rendering, so ContentSpanVisitor
        // measures content against the reduced width.
        props.parentWidth = props.parentWidth - context.dip(50)

        var builder = ContentSpanVisitor(props, context, textView)
        option.formattedContent.forEach {
            it.accept(builder)
        }
        textView.text = builder.builder
        optionTextView.textSize = props.textSize
        optionValueLayout.addView(textView)
    }

    fun select() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg)
    }

    fun deselect() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_input_color))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_trans)

        textView.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
    }

    fun markWrong() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_wrong)

        textView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
    }

    fun markCorrect() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_correct)

        textView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
    }

    internal fun resetStyle() {
        optionTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        optionTextView.background = null

        textView.setTextColor(ContextCompat.getColor(context, R.color.black))
    }

    /**
     * Reacts only to ShowAnswerOption with showAnswer not false. The answer is looked up by the id
     * of the first input, and `presenter!!` throws when there is no presenter. Only the option
     * whose label equals the answer text is restyled: wrong goes red, correct goes green, any
     * other status is deselected. All other options keep their current look.
     */
    fun onCheckResult(event: AnswerDisplayMode) {
        if (event is ShowAnswerOption) {

            var input = props.question.inputs[0] as QuestionInput
            var answer = props.presenter!!.answerMap[input.id] as QuestionAnswer?

            val text = this.optionTextView.text
            if (event.showAnswer == false) {
                return
            }

            if (answer?.answerText == text) {
                if (answer?.status == SubmissionStatus.wrong) {
                    markWrong()
                } else if (answer?.status == SubmissionStatus.correct) {
                    markCorrect()
                } else {
                    deselect()
                }
            }
        }
    }
}
