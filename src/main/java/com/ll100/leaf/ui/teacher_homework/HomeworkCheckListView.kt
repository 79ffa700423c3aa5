/*
 * Holds the unchecked-sheet mapping and click action until a page arrives. It then expands the
 * list and sets a new adapter built from that page's entries. Calling bind after a page has
 * arrived does not touch the current adapter. The page shown keeps the earlier empty mapping and
 * no-op click until the next page.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage

/**
 * Lists the questions of one page with their unchecked answer sheet counts; bind must come before
 * the page is visited.
 */
class HomeworkCheckListView(context: Context, attrs: AttributeSet) : ExpandableHeightListView(context, attrs), PageListener {

    /**
     * Defaults to empty, so a page shown before bind has no unchecked counts.
     */
    private var uncheckedAnswerSheetsMapping: Map<Long, Set<PaperSubmission>> = mapOf()
    private var clickQuestionItemAction: (PaperEntry?) -> Unit = {}

    fun bind(uncheckedAnswerSheetsMapping: Map<Long, Set<PaperSubmission>>, clickQuestionItemAction: (PaperEntry?) -> Unit) {
        this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
        this.clickQuestionItemAction = clickQuestionItemAction
    }

    override fun onQuestionPage(page: QuestionPage) {
        // Expanded mode makes the list measure every row, so it can sit at full height inside a
        // scrolling parent.
        isExpanded = true
        adapter = HomeworkCheckDetailAdapter(page.entries, uncheckedAnswerSheetsMapping, clickQuestionItemAction)
    }
}
