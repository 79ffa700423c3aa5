/*
 * Shows one footer message line. The line is either plain text in the correct-answer color, or the
 * message followed by a colored verdict for a submitted answer. The message view is looked up
 * lazily, after the init block has inflated the layout into this view. setMessage colors the whole
 * text, while setMessageWithAnswer builds a spannable so that only the appended verdict carries a
 * color.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.SubmissionStatus
import kotterknife.bindView

class QuestionFooterLabelView(context: Context) : LinearLayout(context) {
    val messageTextView: TextView by bindView(R.id.question_footer_message)

    init {
        LayoutInflater.from(context).inflate(R.layout.question_footer_label_view, this)
    }

    fun setMessage(messageRaw: String) {
        messageTextView.text = messageRaw

        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
    }

    /**
     * Statuses other than correct or wrong leave only the raw message, and the view keeps whatever
     * text color it already had.
     */
    fun setMessageWithAnswer(messageRaw: String, answerInput: QuestionAnswer) {
        val spannableString = SpannableStringBuilder()
        spannableString.append(SpannableString(messageRaw))

        if (answerInput.status == SubmissionStatus.correct) {
            val message = SpannableString("   回答正确")
            val color = ContextCompat.getColor(context, R.color.question_stat_correct)
            // The span covers the whole verdict, including its three leading spaces.
            message.setSpan(ForegroundColorSpan(color), 0, message.length, 0)
            spannableString.append(message)
        } else if (answerInput.status == SubmissionStatus.wrong) {
            val message = SpannableString("   回答错误")
            val color = ContextCompat.getColor(context, R.color.question_stat_wrong)
            message.setSpan(ForegroundColorSpan(color), 0, message.length, 0)
            spannableString.append(message)
        }

        messageTextView.text = spannableString
    }
}
