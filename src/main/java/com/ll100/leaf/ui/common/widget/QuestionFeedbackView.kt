/*
 * Builds the feedback footer for one question from the answers that TestableState collected for
 * it. fillFeedback sums the answer scores, gathers non-blank comments and notes any pending
 * answer. It then adds either one not-graded label or a score label and a comments label, each
 * with 10dp margins. It only appends, so a second call stacks another set of labels.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.widget.LinearLayout
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.ui.common.testable.QuestionFooterLabelView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableState
import org.jetbrains.anko.dip
import java.math.BigDecimal

class QuestionFeedbackView(context: Context) : LinearLayout(context) {

    init {
        orientation = LinearLayout.VERTICAL
    }

    fun fillFeedback(props: QuestionProps, presenter: TestableState, question: Question) {

        val labels = mutableListOf<LinearLayout>()
        val inputs: List<QuestionAnswer> = presenter.collectInputs(question)

        var hasPending = false
        var score = BigDecimal(0)
        val comments = mutableListOf<String>()
        for (input in inputs) {
            // A null score counts as zero. For example, scores 2.5, null and 1 sum to 3.5.
            score = score.add(input.score ?: BigDecimal(0))
            input.comment?.also {
                if (it.isNotBlank()) {
                    comments.add(it)
                }
            }
            if (input.status == SubmissionStatus.pending) {
                hasPending = true
            }
        }

        // Manually checked questions with ungraded answers only show a pending notice
        if (question.manualCheck && hasPending) {
            labels.add(createTextView("该题尚未批改"))
        } else {
            // The score label needs a non-pending answer whose questionId matches the question.
            // For example, a sum of 3.5 with props.score 5 prints "得分: 3.5 / 5.0".
            val input = inputs.find { it.questionId == question.id }
            if (input != null && input.status != SubmissionStatus.pending) {
                val message = String.format("得分: %.1f / %.1f", score, props.score)
                val view = QuestionFooterLabelView(context)
                view.setMessageWithAnswer(message, input!!)
                labels.add(view)
            }

            // Comments still show when there is no score label. For example, "good" and "neat"
            // become "评语: good, neat".
            if (comments.isNotEmpty()) {
                val message = String.format("评语: %s", comments.joinToString(", "))
                labels.add(createTextView(message))
            }
        }

        for (label in labels) {
            val layout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            layout.setMargins(context.dip(10), context.dip(10), context.dip(10), context.dip(10))
            label.layoutParams = layout
            addView(label)
        }
    }

    fun createTextView(text: String): QuestionFooterLabelView {
        val label = QuestionFooterLabelView(context)
        label.setMessage(text)

        return label
    }
}
