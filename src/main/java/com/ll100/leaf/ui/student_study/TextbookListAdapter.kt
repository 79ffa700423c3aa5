/*
 * Binds the same name, VIP icon and done icon as CoursewareTextAdapter, but for a
 * BaseListAdapter-based list with its own textbook row layout and view ids. Each icon's visibility
 * is set in both branches, so a reused convertView shows only the current item's state.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class TextbookListAdapter(private val coursewares: List<Courseware2>, private val answerSheetMapping: Map<Long, PaperSubmission>) : BaseListAdapter<Courseware2>(coursewares) {

    override fun bindView(context: Context, convertView: View, item: Courseware2) {

        // Any entry for this courseware id marks it as done, whatever the submission holds.
        val tempAnswerSheet = answerSheetMapping.get(item.id)

        var titleView = convertView.findViewById(R.id.study_textbooks_title_item_title) as TextView
        titleView.text = item.name
        val vipView = convertView.findViewById(R.id.study_textbooks_vip) as ImageView
        // A null, empty or whitespace-only productCode counts as free and hides the VIP icon.
        if (item.productCode.isNullOrBlank()) {
            vipView.visibility = View.GONE
        } else {
            vipView.visibility = View.VISIBLE
        }

        val haveDoneView = convertView.findViewById(R.id.study_textbooks_title_item_have_done_icon) as ImageView
        if (tempAnswerSheet != null) {
            haveDoneView.visibility = View.VISIBLE
        } else {
            haveDoneView.visibility = View.GONE
        }
    }

    init {

        // Sets the row layout in the layoutId field that the base class provides; it runs at
        // construction, before any bindView call.
        layoutId = R.layout.textbooks_list_view_item
    }


}
