/*
 * Shows a list of students, each with a checked or unchecked icon, and keeps the selection in
 * selectedStudents, a list the caller passes in and can read back or replace. bindView picks the
 * icon from membership in that list. The toggle methods change the list and call
 * notifyDataSetChanged so every row redraws. Membership depends on the element type's equals.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class StudentSelectAdapter(private val students: List<StudentMembership>, var selectedStudents: MutableList<StudentMembership>) : BaseListAdapter<StudentMembership>(students) {
    init {
        layoutId = R.layout.teacher_select_student_item
    }

    override fun bindView(context: Context, convertView: View, student: StudentMembership) {
        val titleTextView = convertView.findViewById<View>(R.id.teacher_publish_courseware_item) as TextView

        titleTextView.text = student.name

        val checkedIconImageView = convertView.findViewById<View>(R.id.teacher_checked_student_item_icon) as ImageView
        val uncheckedIconImageView = convertView.findViewById<View>(R.id.teacher_unchecked_student_item_icon) as ImageView
        if (this.selectedStudents.contains(student)) {
            checkedIconImageView.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps layout space for whichever icon is hidden.
            uncheckedIconImageView.visibility = View.INVISIBLE
        } else {
            checkedIconImageView.visibility = View.INVISIBLE
            uncheckedIconImageView.visibility = View.VISIBLE
        }
    }

    fun toggleStudent(student: StudentMembership) {
        if (selectedStudents.contains(student)) {
            // remove drops the first equal entry and add appends, so selection order is kept.
            selectedStudents.remove(student)
        } else {
            selectedStudents.add(student)
        }
        this.notifyDataSetChanged()
    }

    // Selects all given students when nothing is selected, otherwise deselects them
    fun toggleStudents(students: List<StudentMembership>) {
        if (this.selectedStudents.isEmpty()) {
            this.selectedStudents.addAll(students)
        } else {
            // When the selection holds only students outside the given list, nothing changes.
            this.selectedStudents.removeAll(students)
        }
        this.notifyDataSetChanged()
    }
}
