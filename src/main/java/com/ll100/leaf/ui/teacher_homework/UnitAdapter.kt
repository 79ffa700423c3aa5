/*
 * Shows groups of coursewares, each Unit2 row holding a title and a nested list of courseware
 * rows. The row at index 0 lists coursewares and the row at index 1 lists theOtherCoursewares.
 * Both nested CoursewareAdapters share the homework list, the selection list and the callback, so
 * a choice made in either group lands in one list that the caller reads.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity

class UnitAdapter (private val units: List<Unit2>,
                   private val schoolbook: Textbook,
                   private val textbook: Course2,
                   private val coursewares: List<Courseware2>,
                   private val theOtherCoursewares: List<Courseware2>,
                   private val homework: List<TextbookCourseware>,
                   private val choseCoursewares: ArrayList<MaterialSelection>,
                   private val userBaseActivity: AccountActivity,
                   private val onClickChildItem: (ArrayList<MaterialSelection>) -> Unit) : BaseQuickAdapter<Unit2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units){

    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        bindUnit(holder.itemView, unit)
    }

    fun bindUnit(convertView: View, unit: Unit2){

        val titleTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)
        titleTextView.text = unit.name

        val recycler = convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)
        recycler.layoutManager = LinearLayoutManager(convertView.context)
        // Bind runs again for recycled views. Adding the divider only when none is attached keeps
        // dividers from stacking on each rebind.
        if (recycler.itemDecorationCount == 0) {
            recycler.addItemDecoration(DividerItemDecoration(convertView.context, DividerItemDecoration.VERTICAL))
        }
        // The first unit lists the coursewares, the second one the other coursewares
        if (units.indexOf(unit) == 0) {
            // A fresh CoursewareAdapter is built on each bind, so the nested rows read the current
            // selection list every time the group appears.
            recycler.adapter = CoursewareAdapter(schoolbook, textbook, coursewares, homework, choseCoursewares, onClickChildItem, userBaseActivity)
        } else if (units.indexOf(unit) == 1) {
            recycler.adapter = CoursewareAdapter(schoolbook, textbook, theOtherCoursewares, homework, choseCoursewares, onClickChildItem, userBaseActivity)
        }
    }
}
