/*
 * Inflates its own layout into this vertical LinearLayout in init, then fills each part through
 * one setter. The child views are bound lazily, so they are looked up only after init has inflated
 * the layout. The caller wires answerButton itself.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.SubmissionState
import com.ll100.leaf.model.Textbook
import kotterknife.bindView

/**
 * Head of the teacher's test-paper page: title, paper, schoolbook, the score of the last practice and
 * the button that starts answering.
 */
class StudyTestPaperHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_study_test_paper_header, this)
    }

    val titleTextView: TextView by bindView(R.id.study_test_paper_header_title)
    val coursewareTextView: TextView by bindView(R.id.study_test_paper_header_courseware)
    val schoolbookTextView: TextView by bindView(R.id.study_test_paper_header_schoolbook)
    val scoreTextView: TextView by bindView(R.id.study_test_paper_header_score)
    val answerButton: Button by bindView(R.id.study_test_paper_header_answer)

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setCourseware(courseware: Courseware2) {
        coursewareTextView.text = courseware.name
    }

    fun setSchoolBook(schoolbook: Textbook) {
        schoolbookTextView.text = schoolbook.fullname
    }

    fun setAnswerSheet(answerSheet: PaperSubmission, testPaper: Paper) {
        // Only a processed submission shows its score over the paper's total: a score of 80 on a
        // 100-point paper reads 80 / 100 after the label. Any other state shows the pending text
        // instead.
        scoreTextView.text = if (answerSheet.state == SubmissionState.processed) "得分 ${answerSheet.score} / ${testPaper.totalScore}" else "批改中"
        // The score line is made visible only here, so it keeps the layout's visibility until an
        // answer sheet is set.
        scoreTextView.visibility = VISIBLE
    }
}
