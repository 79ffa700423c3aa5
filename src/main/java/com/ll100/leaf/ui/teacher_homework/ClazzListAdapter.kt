package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import com.b.a.a.a.b_2
import com.b.a.a.a.d_2
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Subject2

class ClazzListAdapter(clazzs: List<Clazz>, private var subject: Subject2): b_2<Clazz, d_2>(R.layout.teacher_clazz_item, clazzs) {
    override fun a(holder: d_2, clazz: Clazz) {
        holder.itemView.apply {
            val head = findViewById<TextView>(R.id.teacher_clazz_item_head)
            // Each listed class must have a schoolbook for this subject; a null result makes
            // binding the row throw.
            val schoolbook = clazz.findSchoolbook(subject)
            // The header shows the schoolbook series, and the subhead below shows the class's full
            // name.
            head.text = schoolbook!!.series

            val subhead = findViewById<TextView>(R.id.teacher_clazz_item_subhead)
            subhead.text = clazz.fullname
        }
    }
}
