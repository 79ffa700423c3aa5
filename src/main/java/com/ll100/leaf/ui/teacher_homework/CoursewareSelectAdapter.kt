/*
 * Renders each courseware row in the teacher's selection list, showing a category-prefixed title,
 * a published marker, a checked or unchecked icon and a preview action. Each bind checks the row
 * against the homework list and the selected list. To change the icons, the caller updates the
 * shared selectedCoursewares list and then calls notifyDataSetChanged. Test papers that have
 * partitions also get a nested PartitionAdapter, which receives the same homeworks,
 * choseCoursewares and onClickChildItem callback, so child picks reach whoever built this adapter.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.AccountActivity
import org.jetbrains.anko.startActivity

/**
 * selectedCoursewares and homeworks are only read here, on every bind, and choseCoursewares is
 * only handed on to PartitionAdapter.
 */
class CoursewareSelectAdapter(coursewares: List<Courseware2>, private val selectedCoursewares: List<Courseware2>,
                              private val homeworks: List<TextbookCourseware>, val userBaseActivity: AccountActivity,
                              private val schoolbook: Textbook, private val textbook: Course2, private val choseCoursewares: ArrayList<MaterialSelection>,
                              private val onClickChildItem: (ArrayList<MaterialSelection>) -> Unit) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.teacher_publish_select_courseware_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {

        holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_courseware_item_title).text = "(${courseware.categoryName})${courseware.name}"

        val publishedTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_courseware_item_status)
        // The homework list is mapped afresh on each bind, so a row counts as published when any
        // homework's courseware is equal to it under the element type's equals.
        val coursewareList = homeworks.map { it.courseware }

        if (coursewareList.contains(courseware)) {
            publishedTextView.visibility = View.VISIBLE
        } else {
            publishedTextView.visibility = View.GONE
        }


        if (selectedCoursewares.contains(courseware)) {
            holder.itemView.findViewById<ImageView>(R.id.teacher_publish_select_courseware_item_checked).setImageResource(R.drawable.select_check)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.teacher_publish_select_courseware_item_checked).setImageResource(R.drawable.select_uncheck)
        }


        holder.itemView.findViewById<TextView>(R.id.teacher_preview_text).setOnClickListener {

            if (courseware.isTestPaper) {
                userBaseActivity.startActivity<TeacherTestPaperPublishPreviewDialog>("courseware" to courseware)
            } else {
                val unitReviewDialog = UnitTextPreviewDialog(userBaseActivity)

                unitReviewDialog.showCourseware(courseware)
                unitReviewDialog.show()
            }

        }


        val recycler = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)
        // The layout manager is set on every bind because the holder, and its nested list, may be
        // reused from another row.
        recycler.layoutManager = LinearLayoutManager(holder.itemView.context)


        if(courseware.isTestPaper) {
            // The cast assumes every courseware flagged isTestPaper is a Paper; any other type
            // throws ClassCastException here.
            val paper = courseware as Paper

            if (paper.partitions.isNotEmpty()) {
                recycler.visibility = View.VISIBLE
                recycler.adapter = PartitionAdapter(this, schoolbook, textbook, courseware, paper.partitions, homeworks, choseCoursewares, onClickChildItem)
                recycler.adapter!!.notifyDataSetChanged()
            } else {
                recycler.visibility = View.GONE
            }

        } else {
            // A recycled row may still show a nested list from an earlier test paper, so rows that
            // are not papers hide it explicitly.
            recycler.visibility = View.GONE
        }


    }

}
