/*
 * Shows class enrollments as selectable rows, each labelled with the enrolled student's name, and
 * tracks the choice in the caller-supplied selectedStudents list. bindView sets the checked or
 * unchecked icon from whether the row's enrollment is in that list, using the enrollment's equals.
 * toggleStudentship and toggleStudentships edit the list and redraw all rows through
 * notifyDataSetChanged.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class StudentshipSelectAdapter(private val studentships: List<ClassEnrollment>, var selectedStudents: MutableList<ClassEnrollment>) : BaseListAdapter<ClassEnrollment>(studentships) {
    init {
        layoutId = R.layout.teacher_select_student_item
    }

    override fun bindView(context: Context, convertView: View, student: ClassEnrollment) {
        val titleTextView = convertView.findViewById<View>(R.id.teacher_publish_courseware_item) as TextView

        // The row label is the name of the student the enrollment holds, not a name on the
        // enrollment itself.
        titleTextView.text = student.student.name

        val checkedIconImageView = convertView.findViewById<View>(R.id.teacher_checked_student_item_icon) as ImageView
        val uncheckedIconImageView = convertView.findViewById<View>(R.id.teacher_unchecked_student_item_icon) as ImageView
        if (this.selectedStudents.contains(student)) {
            checkedIconImageView.visibility = View.VISIBLE
            uncheckedIconImageView.visibility = View.INVISIBLE
        } else {
            checkedIconImageView.visibility = View.INVISIBLE
            uncheckedIconImageView.visibility = View.VISIBLE
        }
    }

    fun toggleStudentship(studentship: ClassEnrollment) {
        if (selectedStudents.contains(studentship)) {
            selectedStudents.remove(studentship)
        } else {
            selectedStudents.add(studentship)
        }
        this.notifyDataSetChanged()
    }

    // Selects all given studentships when nothing is selected, otherwise deselects them
    fun toggleStudentships(studentships: List<ClassEnrollment>) {
        if (this.selectedStudents.isEmpty()) {
            this.selectedStudents.addAll(studentships)
        } else {
            // Example: with A selected, passing [A, B] clears A, but passing [B] leaves A, so the
            // selection stays as it is.
            this.selectedStudents.removeAll(studentships)
        }
        this.notifyDataSetChanged()
    }
}
