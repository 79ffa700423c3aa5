/*
 * Binds each paper entry to a list row showing its question number and type, plus the size of the
 * unchecked-submission set mapped to that question's id; tapping the row passes the entry to the
 * click callback.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class HomeworkCheckDetailAdapter(
    testPaperEntries: List<PaperEntry>,
    private val uncheckedAnswerSheetsMapping: Map<Long, Set<PaperSubmission>>,
    val clickQuestionItemAction: (PaperEntry?) -> Unit
): BaseListAdapter<PaperEntry>(testPaperEntries) {

    init {
        layoutId = R.layout.homework_check_detail_item
    }

    override fun bindView(context: Context, convertView: View, testPaperEntry: PaperEntry) {
        val titleTextView = convertView.findViewById<TextView>(R.id.homework_check_title)
        val studentAmountTextView = convertView.findViewById<TextView>(R.id.homework_check_student_amount)
        // Every entry bound here must carry a question; a null one throws.
        val question = testPaperEntry.question!!

        titleTextView.text = "${testPaperEntry.questionNo}.  " + question.typeText
        studentAmountTextView.text = (uncheckedAnswerSheetsMapping.get(question.id)?.size).toString()

        // The listener is set again on every bind, so a reused row reports the entry it now shows.
        convertView.setOnClickListener {
            clickQuestionItemAction(testPaperEntry)
        }
    }
}
