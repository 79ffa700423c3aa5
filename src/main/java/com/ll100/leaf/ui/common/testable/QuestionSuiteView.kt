/*
 * Shows a question suite as a tappable title above an expandable body that holds the suite's
 * rendered content. The layout is inflated into this LinearLayout at construction. bindSuite
 * renders each formattedContent item through a TestableViewRenderer and appends the resulting
 * views. Tapping the title then toggles the body and swaps the arrow to match.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Suite
import net.cachapa.expandablelayout.ExpandableLayout
import kotterknife.bindView

class QuestionSuiteView(context: Context?, val props: QuestionProps): LinearLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.question_suite_view, this)
    }

    val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)
    val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)
    val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)
    val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)
    val dividerView: View by bindView(R.id.divider_view)

    fun bindSuite(questionSuite: Suite) {
        // The cast throws ClassCastException if duplicate() returns something other than
        // BaseProps.
        val renderer = TestableViewRenderer(props.duplicate() as BaseProps, context)

        questionSuite.formattedContent.forEach { content ->
            content.accept(renderer)
        }

        // Views are appended, not swapped, so binding twice shows the content twice.
        renderer.views.forEach { view ->
            contentLayout.addView(view)
        }

        titleLayout.setOnClickListener {
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
            } else {
                expandableLayout.expand()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
            }
        }
    }

}
