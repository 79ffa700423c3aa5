/*
 * Shows one answer input of a question and opens the dialog that revises it. bind fills the four
 * text views from a QuestionAnswer and wires the button. The dialog gets submitAction, so the
 * caller decides what happens to the revised answer. The children are found by id on first access,
 * so they must already be in the view when bind runs.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.ScoreKind
import kotterknife.bindView

/**
 * One checked answer input with its score and comment; the button opens the dialog that revises
 * them, by score or by right and wrong as the question's score rule says.
 */
class QuestionReviseEditView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val titleTextView: TextView by bindView(R.id.question_revise_item_title)
    val answerTextView: TextView by bindView(R.id.question_revise_item_answer)
    val scoreTextView: TextView by bindView(R.id.question_revise_item_score)
    val commentTextView: TextView by bindView(R.id.question_revise_item_comment)
    val reviseButton: Button by bindView(R.id.question_revise_item_button)

    fun bind(position: Int, questionEntry: PaperEntry, answerInput: QuestionAnswer, submitAction: (QuestionAnswer) -> Unit) {
        // Both the entry's question and its questionScore must be non-null; either being null
        // throws before any view is filled.
        val question = questionEntry.question!!
        val inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
        // position is zero-based, so the input at position 0 is titled as number 1.
        titleTextView.text = "第${position + 1}空 (满分 $inputScore)"
        answerTextView.text = answerInput.answerText ?: ""
        // An input not yet scored shows a dash in place of a number.
        scoreTextView.text = "得分: ${answerInput.score ?: "-"}"
        commentTextView.text = answerInput.comment ?: ""

        reviseButton.setOnClickListener {
            // The score rule score opens the objective dialog, which also gets the question; every
            // other rule opens the subjective dialog with only the answer, the input score and the
            // callback.
            if (question.scoreRule == ScoreKind.score) {
                val layout = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_objective, null)
                val dialog = ObjectiveReviseDialog(context, layout)
                dialog.bind(answerInput, question, submitAction, inputScore)
                dialog.setView(layout).show()
            } else {
                val layout = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_subjective, null)
                val dialog = SubjectiveReviseDialog(context, layout)
                dialog.bind(answerInput, inputScore, submitAction)
                dialog.setView(layout).show()
            }
        }
    }
}
