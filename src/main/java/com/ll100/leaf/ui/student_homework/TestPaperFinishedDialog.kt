/*
 * A dialog that cannot be cancelled and sums up a finished test paper: the courseware name, a
 * score label with a number, the total of wrong questions and how many of them were collected.
 * showResult shows the dialog and then fills the views. The cancel button only dismisses, while
 * the next button dismisses and then runs the caller's closeAction.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ScoreFormatter
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Paper as TestPaper

class TestPaperFinishedDialog(context: Context) : AlertDialog(context) {
  val nameText: TextView by bindView(R.id.testpaper_finished_name)
  val scoreText: TextView by bindView(R.id.testpaper_finished_score)
  val wrongText: TextView by bindView(R.id.testpaper_finished_wrong_num)
  val recordNumText: TextView by bindView(R.id.testpaper_finished_record_num)
  val cancelButton: Button by bindView(R.id.testpaper_finished_cancel_button)
  val nextButton: Button by bindView(R.id.testpaper_finished_next_button)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.testpaper_finished)
    // The back key cannot dismiss the dialog, so it closes only through the two buttons.
    setCancelable(false)
  }

  /**
   * show() comes first because onCreate runs when the dialog is first shown and sets the content
   * view, and the bindView lookups below need that layout.
   */
  fun showResult(homework: Homework, testPaper: TestPaper, answerSheet: PaperSubmission, closeAction: () -> Unit) {
    show()
    nameText.text = homework.courseware.name
    val standard = testPaper.standard
    // accuracyLabel returns a pair. The first part is shown as text followed by a space. The
    // second part is formatted against the paper's standard and drawn at twice the normal size.
    val scoreValue = ScoreFormatter.accuracyLabel(answerSheet.accuracy, standard)
    val scoreNumber = ScoreFormatter.formatValue(standard, scoreValue.second).apply {
      setSpan(RelativeSizeSpan(2.0f), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    scoreText.text = SpannableStringBuilder("${scoreValue.first} ").append(scoreNumber)
    // The wrong total is the union of collected ids and wrong ids, so an id in both counts once.
    // For example, collected {1,2} and wrong {2,3} give a total of 3, while the collected line
    // shows 2.
    val collectedWrongPageIds = answerSheet.collectedQuestionIds()
    val wrongTotal = collectedWrongPageIds.union(answerSheet.wrongQuestionIds()).size
    val wrongNumStr = SpannableString(wrongTotal.toString()).apply {
      setSpan(ForegroundColorSpan(Color.RED), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      setSpan(RelativeSizeSpan(1.5f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    wrongText.text = SpannableStringBuilder().append("本次作业你已产生 ").append(wrongNumStr).append(" 道错题")
    val collectedWrongNumStr = SpannableString(collectedWrongPageIds.size.toString()).apply {
      setSpan(ForegroundColorSpan(Color.RED), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      setSpan(RelativeSizeSpan(1.5f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    recordNumText.text = SpannableStringBuilder().append("其中 ").append(collectedWrongNumStr).append(" 道错题进入错题袋")
    cancelButton.setOnClickListener {
      dismiss()
    }
    // The dialog is dismissed before closeAction runs, so it is already closing when the caller
    // acts.
    nextButton.setOnClickListener {
      dismiss()
      closeAction()
    }
  }
}
