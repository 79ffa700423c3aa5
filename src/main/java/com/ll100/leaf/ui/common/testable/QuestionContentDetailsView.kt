/*
 * Renders a question's summary elements and its child records as two SummaryListView blocks, and
 * switches from the summary to the children when the summary is tapped. The summary elements are
 * wrapped in one Block, so both parts go through the same populate call. Their BaseProps differ
 * only in text color. The constructor inflates the layout. populate must be called afterwards to
 * fill both containers and attach the tap handler.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.Block
import com.ll100.leaf.model.Element
import kotterknife.bindView
import org.jetbrains.anko.dip

class QuestionContentDetailsView(context: Context, val summary: List<Element>, val children: List<BaseRecord>) : RelativeLayout(context) {
    val summaryLayout: LinearLayout by bindView(R.id.detail_summary_layout)
    val childrenLayout: LinearLayout by bindView(R.id.detail_children_layout)

    init {
        LayoutInflater.from(context).inflate(R.layout.question_content_details_view, this)
    }

    fun populate() {
        val summaryBlock = Block()
        summaryBlock.children = summary
        // Content width is the screen width less 25 dp. For example, a 1080 px screen at density 3
        // gives 1080 − 75 = 1005 px.
        val width = DimensUtil.getScreenWidth(context) - context.dip(25)

        val formattedSummaryText = SummaryListView(context)
        val color = ContextCompat.getColor(context, R.color.question_input_color)
        val summaryProps = BaseProps(textSize = (17f), parentWidth = width, entryId = -1, textColor = color)
        formattedSummaryText.populate(listOf(summaryBlock), summaryProps)
        summaryLayout.addView(formattedSummaryText)

        val contentColor = ContextCompat.getColor(context, R.color.testable_text_color)
        val contentProps = BaseProps(textSize = (17f), parentWidth = width, entryId = -1, textColor = contentColor)

        val content = SummaryListView(context)
        content.populate(children, contentProps)
        childrenLayout.addView(content)

        // Tapping the summary swaps it for the full children content
        formattedSummaryText.onItemClick = {
            summaryLayout.visibility = View.GONE
            childrenLayout.visibility = View.VISIBLE
        }
    }
}
