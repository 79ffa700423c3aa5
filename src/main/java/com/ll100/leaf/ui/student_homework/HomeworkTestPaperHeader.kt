/*
 * A header view for test-paper homework, inflated from its own layout into a vertical
 * LinearLayout. bindWorkathon fills in the title and assigner line, and setHomeworkPaper shows or
 * hides the time spent. bindPaper switches the view from the start button to the score once a
 * submission exists.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.SubmissionState
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import kotterknife.bindView

/**
 * Head of the test-paper homework: the homework, the student's paper, the score once submitted, and
 * the button that starts answering.
 */
class HomeworkTestPaperHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_homework_test_paper_header, this)
    }

    val titleTextView: TextView by bindView(R.id.homework_test_paper_header_title)
    val infoTextView: TextView by bindView(R.id.homework_test_paper_header_info)
    val detailShowTextView: TextView by bindView(R.id.homework_test_paper_header_detail)
    val paperTextView: TextView by bindView(R.id.homework_test_paper_header_paper)
    val scoreTextView: TextView by bindView(R.id.homework_test_paper_header_score)
    val startButton: Button by bindView(R.id.homework_test_paper_header_start)

    fun bindWorkathon(workathon: Workathon, homework: TextbookCourseware) {
        // The title shows the courseware name, not the homework's own name.
        titleTextView.text = homework.courseware.name
        infoTextView.text = "${workathon.assignerName}  ${DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.datePattern)}"
    }

    fun setHomeworkPaper(homeworkPaper: HomeworkPaper?) {
        // With no paper the time row is removed from the layout rather than left empty.
        if (homeworkPaper == null) {
            paperTextView.visibility = View.GONE
        } else {
            paperTextView.visibility = View.VISIBLE
            paperTextView.text = "用时 ${DisplayFormat.formatDuration(homeworkPaper.spentTime)}"
        }
    }

    fun bindPaper(answerSheet: PaperSubmission, testPaper: Paper) {
        // Nothing in this view shows the start button again, so once a submission is bound it
        // stays hidden.
        startButton.visibility = View.GONE
        scoreTextView.visibility = View.VISIBLE
        // Example: a processed submission scoring 85 on a paper worth 100 shows "得分 85 / 100"; any
        // other state shows "批改中".
        scoreTextView.text = if (answerSheet.state == SubmissionState.processed) "得分 ${answerSheet.score} / ${testPaper.totalScore}" else "批改中"
    }
}
