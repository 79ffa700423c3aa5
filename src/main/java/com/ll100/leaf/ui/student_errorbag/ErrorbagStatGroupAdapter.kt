/*
 * Shows a list of Course2 groups, where each row has the course name over a nested vertical list
 * of its coursewares, shown by CoursewareStatAdapter. Clicks on a nested item are mapped back by
 * position to their Courseware2 and passed to the caller's onClickChildItem. Each time a row is
 * bound, it gets a new layout manager and inner adapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import android.support.v7.widget.DividerItemDecoration

class ErrorbagStatGroupAdapter(private val onClickChildItem: (Courseware2) -> Unit, textbooks: List<Course2>, private val context: Context) : BaseQuickAdapter<Course2, BaseViewHolder>(R.layout.errorbag_stat_group, textbooks)  {

    override fun convert(holder: BaseViewHolder, textbook: Course2) {
        val recyclerView: RecyclerView = holder.itemView.findViewById(R.id.errorbag_stat_group_list)
        val titleTextView: TextView = holder.itemView.findViewById(R.id.errorbag_stat_group_title)
        titleTextView.text = textbook.name

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The divider is added only once per RecyclerView, so a rebound row keeps a single one.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }

        val courseStats = textbook.coursewares
        val coursewareStatAdapter = CoursewareStatAdapter(courseStats)
        recyclerView.adapter = coursewareStatAdapter

        // The captured courseStats belongs to this bind, so position i maps to the current row's
        // courseware even after the row is recycled.
        coursewareStatAdapter.setOnItemClickListener({ _, _, i ->
            onClickChildItem(courseStats[i])
        })
    }

}
