/*
 * Supplies the views for a teacher's per-question statistics screen on top of
 * TestPaperPageAdapter, which calls renderPage as it creates the view for each position. A
 * question page becomes a grid bound to the status and score maps, the participant count, the
 * answer sheets and the click callback. A heading page becomes a primary or secondary header
 * layout. updatePages and updateAnswerSheets swap the data and redraw all rows.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.ResultHolder
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.ui.common.testable.EntryPreview
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.TestPage
import com.ll100.leaf.ui.common.testable.PageListener
import java.math.BigDecimal

class WorkathonStatisticsAdapter(
    pages: ArrayList<TestPage>,
    val questionStatMapping: Map<Long, Map<Long, SubmissionStatus>>,
    val questionScoreMapping: Map<Long, Map<Long, BigDecimal>>,
    val workathonersCount: Int,
    var answerSheets: ArrayList<PaperSubmission>,
    val onItemClick: (paperEntry: PaperEntry) -> Unit
) :
    TestPaperPageAdapter(pages) {
    override fun renderPage(page: TestPage, parent: ViewGroup, result: ResultHolder<View>) {
        page.accept(object : PageListener {
            override fun onQuestionPage(page: QuestionPage) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_grid, parent, false) as WorkathonStatisticsGridView

                // The value passed is 80dp converted to pixels for the screen's density.
                val mDepth = DimensUtil.dpToPx(parent.context, 80f)
                view.setNumColumns(mDepth)

                // The data is bound here, when the view is created, and not in bindPageHolder.
                view.bindData(questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)

                result.value = view
            }

            override fun onHeadingPage(page: EntryPreview) {
                // Every heading page sets result.value, since inflatePageHolder requires it to be
                // non-null.
                if (page.isPrimaryHeading) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }
        })
    }

    fun updatePages(pages: List<TestPage>) {
        this.pages = pages
        this.notifyDataSetChanged()
    }

    fun updateAnswerSheets(answerSheets: ArrayList<PaperSubmission>) {
        this.answerSheets = answerSheets
        this.notifyDataSetChanged()
    }
}
