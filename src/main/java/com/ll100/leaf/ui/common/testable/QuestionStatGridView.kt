/*
 * Grid view that is always measured at full height. It is configured through setup, and on each
 * question page it receives it builds a new QuestionStatGridAdapter from the page's entries, the
 * click callback, the style and the user answers.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.QuestionAnswer
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView

class QuestionStatGridView(context: Context, attrs: AttributeSet) : ExpandableHeightGridView(context, attrs), PageListener {

    lateinit var onItemClick: (entryId: Long) -> Unit
    lateinit var style: PageStatus
    var userInputs: List<QuestionAnswer>? = ArrayList()

    init {
        // Expanded mode sizes the grid to show every row instead of scrolling inside its parent.
        isExpanded = true
    }

    /**
     * Must run before onQuestionPage, because onItemClick and style are lateinit and reading them
     * unset throws.
     */
    fun setup(onItemClick: (entryId: Long) -> Unit, style: PageStatus, userInputs: List<QuestionAnswer>?) {
        this.onItemClick = onItemClick
        this.style = style
        this.userInputs = userInputs
    }

    override fun onQuestionPage(page: QuestionPage) {
        adapter = QuestionStatGridAdapter(page.entries, onItemClick, style, userInputs)
    }
}
