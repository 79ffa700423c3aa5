/*
 * Stores the statistics given by bindData and, when PageListener delivers a question page, builds
 * a new WorkathonersStatisticsGridAdapter over that page's entries with the stored data. The
 * fields are read only at that moment, so a later bindData call shows up on the next page and not
 * on the adapter already shown.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage
import java.math.BigDecimal

/**
 * The pie chart grid of one question page; bindData must come before the page is visited.
 */
class WorkathonStatisticsGridView(context: Context, attrs: AttributeSet) : ExpandableHeightGridView(context, attrs), PageListener {

    /**
     * These start empty, so a page shown before bindData gets an adapter with no statistics and a
     * click that does nothing.
     */
    private var questionStatMapping: Map<Long, Map<Long, SubmissionStatus>> = mapOf()
    private var questionScoreMapping: Map<Long, Map<Long, BigDecimal>> = mapOf()
    private var workathonersCount = 0
    private var answerSheets = ArrayList<PaperSubmission>()
    private var onItemClick: (PaperEntry) -> Unit = {}

    fun bindData(questionStatMapping: Map<Long, Map<Long, SubmissionStatus>>, questionScoreMapping: Map<Long, Map<Long, BigDecimal>>,
                 workathonersCount: Int, answerSheets: ArrayList<PaperSubmission>, onItemClick: (PaperEntry) -> Unit) {
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
    }

    override fun onQuestionPage(page: QuestionPage) {
        // Lets the grid take the full height of its rows instead of scrolling within its own
        // bounds.
        isExpanded = true
        adapter = WorkathonersStatisticsGridAdapter(page.entries, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)
    }
}
