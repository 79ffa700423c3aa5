/*
 * Shows a non-cancelable alert naming a finished courseware, closed only by its own button.
 * showHomework calls show first, which runs onCreate and inflates the layout, so the name and
 * button lookups find their views.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.TextbookCourseware as Homework

class CoursewareFinishedDialog(context: Context) : AlertDialog(context) {
    val nameText: TextView
        get() = findViewById(R.id.courseware_finished_name)

    val cancelButton: Button
        get() = findViewById(R.id.courseware_finished_cancel_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.courseware_finished)
        setCancelable(false)
    }

    fun showHomework(homework: Homework) {
        // Must come before the view lookups below, because the layout is only set in onCreate.
        show()

        nameText.text = homework.courseware.name
        cancelButton.setOnClickListener {
            this@CoursewareFinishedDialog.dismiss()
        }
    }
}
