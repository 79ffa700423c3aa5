/*
 * Binds one selectable courseware row using the same row layout as the category picker. It shows
 * the courseware name, its error-bag question count, and a check icon only when the courseware's
 * id is in the given id list.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.ui.common.widget.BaseListAdapter

/**
 * The id list is held by reference rather than copied, so its owner's later changes appear on
 * rebind; an empty list leaves every row unchecked.
 */
class CoursewareSelectListAdapter(coursewares: List<Courseware2>, private val coursewareIds: ArrayList<Long>) : BaseListAdapter<Courseware2>(coursewares) {

    init {
        layoutId = R.layout.errorbag_select_stat_group_item
    }

    override fun bindView(context: Context, convertView: View, courseware: Courseware2) {
        val nameTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        nameTextView.text = courseware.name
        val countTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countTextView.text = courseware.errorbagQuestionsCount.toString()
        val statusImageView = convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)
        if (coursewareIds.contains(courseware.id)) {
            statusImageView.setImageResource(R.drawable.select_check)
        } else {
            statusImageView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
