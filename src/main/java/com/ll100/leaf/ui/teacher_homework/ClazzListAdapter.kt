/*
 * Binds each Grade2 in the list to a teacher_clazz_item row, with the series of its schoolbook for
 * the given subject above its full name.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Subject2

class ClazzListAdapter(clazzs: List<Grade2>, private var subject: Subject2): BaseQuickAdapter<Grade2, BaseViewHolder>(R.layout.teacher_clazz_item, clazzs) {
    override fun convert(holder: BaseViewHolder, clazz: Grade2) {
        holder.itemView.apply {
            val head = findViewById<TextView>(R.id.teacher_clazz_item_head)
            // Every Grade2 in the list must yield a schoolbook for subject, because a null result
            // makes the non-null assertion below throw while the row is being bound.
            val schoolbook = clazz.findSchoolbook(subject)
            head.text = schoolbook!!.series

            val subhead = findViewById<TextView>(R.id.teacher_clazz_item_subhead)
            subhead.text = clazz.fullname
        }
    }
}
