/*
 * Shows a dialog that cannot be cancelled after homework is published. It lists the class name and
 * the chosen coursewares, each with a sequence number. showForClazz shows the dialog first and
 * then fills it, because the content view is only set in onCreate. Each button dismisses the
 * dialog and runs its own callback.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2

class PublishSuccessDialog(context: Context) : AlertDialog(context) {
    val clazzText get() = findViewById<TextView>(R.id.publish_success_clazz_text)!!
    val listView get() = findViewById<ExpandableHeightListView>(R.id.publish_success_workathon)!!
    val confirmButton get() = findViewById<Button>(R.id.publish_success_confirm_button)!!
    val republishButton get() = findViewById<Button>(R.id.publish_success_republish_button)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.publish_success_confirm)

        // Back presses and outside touches do not close it, so within this code it closes only
        // through the two buttons.
        setCancelable(false)
    }

    fun showForClazz(
            clazz: Grade2,
            choseCoursewares: ArrayList<MaterialSelection>,
            closeAction: () -> Unit,
            closeAndRepublishAction: () -> Unit
    ) {
        // This must come before the getters: onCreate runs on the first show(), and the !! lookups
        // would throw without it.
        show()

        confirmButton.setOnClickListener {
            // The dialog is dismissed before the callback, so the callback runs with the dialog
            // closed.
            dismiss()
            closeAction()
        }

        republishButton.setOnClickListener {
            dismiss()
            closeAndRepublishAction()
        }

        clazzText.text = clazz.fullname

        // Passing true turns on the 1-based sequence numbers in each row.
        val coursewareAdapter = CoursewareListAdapter(choseCoursewares, true)
        // Expanded mode makes the list take the height of all its rows inside the dialog.
        listView.isExpanded = true
        listView.adapter = coursewareAdapter
    }
}
