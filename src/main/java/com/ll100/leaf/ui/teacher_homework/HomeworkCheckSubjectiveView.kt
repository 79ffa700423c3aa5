/*
 * setUpView shows the input's full share in the title and fills the field with any earlier score.
 * It then reports each parseable score typed through onScoreChanged. The watcher is kept so that
 * calling setUpView again removes the old one first. Otherwise a reused view would report for an
 * earlier answer input. The comment field is not read here.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import kotterknife.bindView
import java.math.BigDecimal

/**
 * Checks one answer input by a typed score, up to the input's share of the question score.
 */
class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val titleTextView: TextView by bindView(R.id.homework_check_subjective_title)
    val scoreEditText: EditText by bindView(R.id.homework_check_subjective_score)
    val commentEditText: EditText by bindView(R.id.homework_check_subjective_comment)
    /**
     * Null until the first setUpView. After that it always holds the listener for the latest
     * answer input.
     */
    private var scoreWatcher: TextWatcher? = null

    fun setUpView(index: Int, questionEntry: PaperEntry, answerInput: QuestionAnswer, checkedAnswerInput: QuestionAnswer?, onScoreChanged: (BigDecimal, QuestionAnswer) -> Unit) {
        visibility = View.VISIBLE
        val inputScore = questionEntry.question!!.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
        titleTextView.text = "第${index + 1}空 (满分 $inputScore)"

        // Removed before setText, so filling in the earlier score does not report it back as a
        // change.
        scoreWatcher?.let { scoreEditText.removeTextChangedListener(it) }
        scoreEditText.setText(checkedAnswerInput?.score?.toString() ?: "")
        scoreWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // Text that does not parse, such as "" or "abc", reports nothing. "1.5" reports
                // 1.5.
                editable.toString().toBigDecimalOrNull()?.let { onScoreChanged(it, answerInput) }
            }
        }
        scoreEditText.addTextChangedListener(scoreWatcher)
    }
}
