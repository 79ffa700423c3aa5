/*
 * Turns each test page into its view by visiting it with a PageListener: heading pages inflate a
 * primary or secondary statistics header, and question pages inflate a HomeworkCheckListView bound
 * to the unchecked-submission mapping and the click callback. The view goes back through the
 * result holder, because the listener callbacks return nothing.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.ResultHolder
import com.ll100.leaf.ui.common.testable.EntryPreview
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.TestPage

class HomeworkCheckPreviewAdapter(
    pages: ArrayList<TestPage>,
    val uncheckedAnswerSheetsMapping: Map<Long, Set<PaperSubmission>>,
    val clickQuestionItemAction: (PaperEntry?) -> Unit
) : TestPaperPageAdapter(pages) {
    override fun renderPage(page: TestPage, parent: ViewGroup, result: ResultHolder<View>) {
        page.accept(object : PageListener {
            override fun onHeadingPage(page: EntryPreview) {
                if (page.isPrimaryHeading) {
                    // Inflating with attachToRoot false uses parent only for layout params and
                    // leaves the view unattached.
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }

            override fun onQuestionPage(page: QuestionPage) {
                // The cast throws if the layout's root is not a HomeworkCheckListView; bind hands
                // it the same mapping and callback this adapter received.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.homework_check_preview_list, parent, false) as HomeworkCheckListView
                view.bind(uncheckedAnswerSheetsMapping, clickQuestionItemAction)
                result.value = view
            }
        })
    }
}
