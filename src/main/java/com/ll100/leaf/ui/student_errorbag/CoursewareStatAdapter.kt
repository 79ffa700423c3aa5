/*
 * Fills each row of a read-only courseware list with the courseware name and its error-bag
 * question count as text; these rows hold no selection state and set no click handling of their
 * own.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2

class CoursewareStatAdapter(coursewares: List<Courseware2>) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.errorbag_stat_group_item, coursewares) {

    override fun convert(baseViewHolder: BaseViewHolder, courseware: Courseware2) {
        val itemView = baseViewHolder.itemView
        val nameTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        nameTextView.text = courseware.name
        val countTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = courseware.errorbagQuestionsCount.toString()
    }
}
