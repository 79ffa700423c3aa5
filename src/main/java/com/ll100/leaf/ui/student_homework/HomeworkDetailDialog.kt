/*
 * Fills a full-width detail dialog for one assigned homework from a workathon, the homework, an
 * optional student paper and an optional test paper. onCreate inflates the layout and wires the
 * close button. It then fills the assignment fields and makes one of two fills: test-paper details
 * when a test paper was given, courseware details otherwise. Each view getter looks its view up
 * again on every access and asserts non-null, so the getters work only after setContentView in
 * onCreate. show then widens the window to match the parent.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Workathon

class HomeworkDetailDialog(context: Context,
                                    private val workathon: Workathon,
                                    private val homework: Homework,
                                    private val homeworkPaper: HomeworkPaper?,
                                    private val testPaper: Paper?) : android.support.v7.app.AppCompatDialog(context) {
    val assignerNameTextView: TextView
        get() = findViewById(R.id.homework_detail_assigner_name)!!

    val clazzFullnameTextView: TextView
        get() = findViewById(R.id.homework_detail_clazz_fullname)!!

    val publishedOnTextView: TextView
        get() = findViewById(R.id.homework_detail_published_on)!!

    val deadlineOnTextView: TextView
        get() = findViewById(R.id.homework_detail_deadline_on)!!

    val remarkTextView: TextView
        get() = findViewById(R.id.homework_detail_remark)!!

    val volumeNameTextView: TextView
        get() = findViewById(R.id.homework_detail_series_volume_name)!!

    val textbookSeriesTextView: TextView
        get() = findViewById(R.id.homework_detail_textbook_series)!!

    val questionCountTextView: TextView
        get() = findViewById(R.id.homework_detail_question_count)!!

    val totalScoreTextView: TextView
        get() = findViewById(R.id.homework_detail_total_score)!!

    val spentTimeTextView: TextView
        get() = findViewById(R.id.homework_detail_spent_time)!!

    val checkedTextView: TextView
        get() = findViewById(R.id.homework_detail_checked)!!

    val dismissButton: Button
        get() = findViewById(R.id.homework_detail_dismiss)!!

    val questionCountLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_question_count_layout)!!

    val totalScoreLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_total_score_layout)!!

    val courseTitleLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_courseware_layout)!!

    val coursewareTitle: TextView
        get() = findViewById(R.id.homework_detail_courseware_title)!!

    val coursewareCodeTextView: TextView
        get() = findViewById(R.id.homework_detail_courseware_code)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_homework_detail)

        dismissButton.setOnClickListener {
            this@HomeworkDetailDialog.dismiss()
        }

        fillHomeworkDetails()

        // Each branch hides the rows that don't apply. The test-paper fill hides the courseware
        // title row. The courseware fill hides the question count and total score rows.
        if (testPaper != null) {
            fillTestPaperDetails()
        } else {
            fillCoursewareDetails()
        }
    }

    fun fillHomeworkDetails() {
        assignerNameTextView.text = workathon.assignerName
        clazzFullnameTextView.text = workathon.clazzFullname

        // A null or empty remark shows the placeholder "无". The same placeholder fills the
        // deadline and the finish time when they are absent.
        if (workathon.remark == null || workathon.remark!!.length == 0) {
            remarkTextView.text = "无"
        } else {
            remarkTextView.text = workathon.remark
        }

        if (homework.checked) {
            checkedTextView.text = "是"
        } else {
            checkedTextView.text = "否"
        }

        publishedOnTextView.text = DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.chineseDatePattern)
        if (workathon.deadlineAt != null) {
            deadlineOnTextView.text = DisplayFormat.formatDateChina(workathon.deadlineAt!!, DisplayFormat.dateTimePattern)
        } else {
            deadlineOnTextView.text = "无"
        }

        // This field shows the paper's finish timestamp, not a duration. It is filled only when a
        // paper exists and reports itself finished, and finishedAt is asserted non-null in that
        // case.
        if (homeworkPaper != null) {
            if (homeworkPaper.isFinished()) {
                spentTimeTextView.text = DisplayFormat.formatDateChina(homeworkPaper.finishedAt!!, DisplayFormat.dateTimePattern)
            } else {
                spentTimeTextView.text = "无"
            }
        } else {
            spentTimeTextView.text = "无"
        }
    }

    fun fillTestPaperDetails() {
        courseTitleLayout.visibility = View.GONE
        volumeNameTextView.text = homework.schoolbook.fullname
        // The !! holds because this method is called only from the non-null branch in onCreate.
        // Since testPaper is a stable val, the lines after it use it directly through a smart
        // cast.
        textbookSeriesTextView.text = testPaper!!.categoryName
        questionCountTextView.text = testPaper.questionsCount.toString()
        totalScoreTextView.text = testPaper.totalScore
        coursewareCodeTextView.text = testPaper.code
    }

    fun fillCoursewareDetails() {
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        // Shown explicitly here, while the test-paper fill hides it.
        courseTitleLayout.visibility = View.VISIBLE
        coursewareTitle.text = homework.courseware.name
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookSeries
        coursewareCodeTextView.text = homework.courseware.code
    }

    override fun show() {
        super.show()

        // Reads the window's layout attributes, sets width to fill the parent and height to wrap
        // content, then assigns them back. Assigning them back is what makes the window apply the
        // change.
        val dialogWindow = getWindow()!!
        val lp = dialogWindow.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        getWindow()!!.attributes = lp
    }
}
