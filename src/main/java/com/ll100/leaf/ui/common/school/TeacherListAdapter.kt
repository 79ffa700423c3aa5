/*
 * Binds each teacher into the same generic user row that students use, setting the name and a
 * center-cropped avatar loaded by Glide. No VIP badge is set here, so that view is left as the
 * layout declares it.
 */
package com.ll100.leaf.ui.common.school

import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Teacher
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeacherListAdapter(teachers: List<Teacher>) : BaseQuickAdapter<Teacher, BaseViewHolder>(R.layout.generic_user_list_item, teachers)  {

    override fun convert(holder: BaseViewHolder, teacher: Teacher) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.generic_user_list_item_title)
        title.text = teacher.name

        val icon = view.findViewById<ImageView>(R.id.generic_user_list_item_icon)
        Glide.with(view.context).load(teacher.avatarUrl).centerCrop().into(icon)
    }
}
