/*
 * Fills each generic user row with a student's name and avatar; Glide loads the avatar
 * center-cropped. A VIP badge, tinted with the warning colour, is shown only while the student's
 * membership has not expired. The adapter base class calls convert once per bound row.
 */
package com.ll100.leaf.ui.common.school

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.StudentMembership
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudentListAdapter(students: List<StudentMembership>) : BaseQuickAdapter<StudentMembership, BaseViewHolder>(R.layout.generic_user_list_item, students)  {

    override fun convert(holder: BaseViewHolder, student: StudentMembership) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.generic_user_list_item_title)
        title.text = student.name

        val icon = view.findViewById<ImageView>(R.id.generic_user_list_item_icon)
        Glide.with(view.context).load(student.avatarUrl).centerCrop().into(icon)

        val vipIcon = view.findViewById<ImageView>(R.id.generic_user_list_vip_icon)
        // Both branches set visibility because rows are recycled. Without the GONE branch, a
        // reused row could keep the previous student's badge.
        if(!student.memberExpired) {
            vipIcon.visibility = View.VISIBLE
            vipIcon.setColorFilter(ContextCompat.getColor(view.context, R.color.warning), PorterDuff.Mode.SRC_IN)
        } else {
            vipIcon.visibility = View.GONE

        }

    }
}
