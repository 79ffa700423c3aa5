/*
 * When PageListener delivers a heading page, the page's contentHtml is parsed with Html.fromHtml
 * and set as this view's styled text.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.util.AttributeSet
import com.ll100.leaf.ui.common.testable.EntryPreview
import com.ll100.leaf.ui.common.testable.PageListener

/**
 * The heading row of the statistics and check lists; TestPaperPageAdapter hands it its page.
 */
class WorkathonStatisticsHeaderView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), PageListener {
    override fun onHeadingPage(page: EntryPreview) {
        text = Html.fromHtml(page.contentHtml)
    }
}
