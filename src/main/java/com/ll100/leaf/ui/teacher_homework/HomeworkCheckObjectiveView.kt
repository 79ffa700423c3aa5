/*
 * setUpView works out the input's share of the question score and marks a button from an earlier
 * check. It then wires both buttons to report a score through onScoreChanged. Calling it again
 * replaces the listeners, so a reused view reports for the newest answer input. The view keeps no
 * score itself; the callback owner does.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import kotterknife.bindView
import java.math.BigDecimal

/**
 * Checks one answer input as right, for the input's full share of the score, or wrong, for zero.
 */
class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val titleTextView: TextView by bindView(R.id.homework_check_objective_title)
    val correctButton: Button by bindView(R.id.homework_check_objective_correct)
    val wrongButton: Button by bindView(R.id.homework_check_objective_wrong)

    fun setUpView(index: Int, questionEntry: PaperEntry, answerInput: QuestionAnswer, checkedAnswerInput: QuestionAnswer?, onScoreChanged: (BigDecimal, QuestionAnswer) -> Unit) {
        visibility = View.VISIBLE
        // Throws if the entry has no question or no question score.
        val inputScore = questionEntry.question!!.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
        titleTextView.text = "第${index + 1}空"

        val score = checkedAnswerInput?.score
        // compareTo ignores scale, so 2.0 and 2.00 both count as correct. With no earlier check,
        // neither button is selected. If the share is zero, a zero score selects both.
        correctButton.isSelected = score != null && score.compareTo(inputScore) == 0
        wrongButton.isSelected = score != null && score.signum() == 0
        correctButton.setOnClickListener {
            correctButton.isSelected = true
            wrongButton.isSelected = false
            // Only reports the full share; saving it is up to the callback.
            onScoreChanged(inputScore, answerInput)
        }
        wrongButton.setOnClickListener {
            correctButton.isSelected = false
            wrongButton.isSelected = true
            onScoreChanged(BigDecimal.ZERO, answerInput)
        }
    }
}
