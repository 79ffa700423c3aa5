/*
 * A BaseQuickAdapter that lists earlier submissions of one test paper. It binds each row in
 * convert from the submission and from the paper's standard. The row tap wired in init passes the
 * chosen submission back through onSelected.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.ScoreFormatter
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission

/**
 * One row per earlier submission of the test paper: when it was handed in, the score and the
 * accuracy in the paper's standard. A tap hands the submission to onSelected.
 */
class AnswerSheetListAdapter(answerSheets: List<PaperSubmission>, private val testPaper: Paper, private val context: Context, private val onSelected: (PaperSubmission) -> Unit)
    : BaseQuickAdapter<PaperSubmission, BaseViewHolder>(R.layout.answer_sheet_history_item, answerSheets) {

    init {
        // getItem is dereferenced with !!, so the tapped position must lie inside the data list.
        setOnItemClickListener { _, _, position -> onSelected(getItem(position)!!) }
    }

    override fun convert(helper: BaseViewHolder, answerSheet: PaperSubmission) {
        val itemView = helper.itemView
        itemView.findViewById<TextView>(R.id.answer_sheet_history_item_time).text = DisplayFormat.formatDate(answerSheet.createdAt, DisplayFormat.getDateTimePattern())
        // toPlainString keeps BigDecimal scores out of exponent form; 1E+2 prints as "100".
        itemView.findViewById<TextView>(R.id.answer_sheet_history_item_score).text = context.getString(R.string.answer_sheet_history_score, answerSheet.score.toPlainString(), answerSheet.totalScore.toPlainString())
        // accuracyLabel returns a pair of the label text and the value to display; the value is
        // formatted with the same standard.
        val accuracy = ScoreFormatter.accuracyLabel(answerSheet.accuracy, testPaper.standard)
        itemView.findViewById<TextView>(R.id.answer_sheet_history_item_accuracy_label).text = accuracy.first
        itemView.findViewById<TextView>(R.id.answer_sheet_history_item_accuracy).text = ScoreFormatter.formatValue(testPaper.standard, accuracy.second)
    }
}
