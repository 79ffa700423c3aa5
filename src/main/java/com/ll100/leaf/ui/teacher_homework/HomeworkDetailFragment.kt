/*
 * Shows a teacher the details of one assigned homework item and lets them allow students to see
 * correct answers. newInstance packs the homework, its workathon, the participations, the homework
 * papers and an optional test paper into the fragment arguments. onViewReady unpacks them and
 * fills the text views. bindHomeworkDetails draws the parts that depend only on homework, so it
 * can run again after the allow-display request replaces homework with the server's copy.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.TeacherHomeworkAllowDisplayCorrectRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.io.Serializable

@Version(R.layout.fragment_teacher_homework_detail)
class HomeworkDetailFragment : BaseFragment() {

  companion object Factory {
    /**
     * The two lists are cast to Serializable so bundleOf can store them. testPaper may be null.
     * The keys must match the ones onViewReady reads back.
     */
    fun newInstance(homework: TextbookCourseware, workathon: Workathon, homeworkPapers: MutableList<HomeworkPaper>, workathoners: MutableList<WorkathonParticipation>, testPaper: Paper?): HomeworkDetailFragment {
      val f = HomeworkDetailFragment()

      f.arguments = org.jetbrains.anko.bundleOf(
        "homeworkPapers" to homeworkPapers as Serializable,
        "workathoners" to workathoners as Serializable,
        "workathon" to workathon,
        "homework" to homework,
        "testPaper" to testPaper
      )

      return f
    }
  }

  internal val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)

  internal val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)

  internal val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)

  internal val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)

  internal val remarkTextView: TextView by bindView(R.id.homework_detail_remark)

  internal val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)

  internal val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)

  internal val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)

  internal val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)

  internal val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

  internal val accessAnswerTextView: TextView by bindView(R.id.access_answer_text)

  internal val allowDisplayButton: TextView by bindView(R.id.homework_detail_allow_display_button)

  internal val allowDisplayLayout: LinearLayout by bindView(R.id.allow_display_layout)

  lateinit var homework: TextbookCourseware

  lateinit var workathon: Workathon

  private var testPaper: Paper? = null

  private var workathoners: MutableList<WorkathonParticipation> = mutableListOf()

  private var homeworkPapers: MutableList<HomeworkPaper> = mutableListOf()

  /**
   * homework and workathon are lateinit, so they are assigned from the arguments before anything
   * binds. A missing non-null key makes its cast fail, because null cannot be cast to a non-null
   * type.
   */
  override fun onViewReady() {
    homework = arguments.getSerializable("homework") as TextbookCourseware
    workathon = arguments.getSerializable("workathon") as Workathon
    workathoners = arguments.getSerializable("workathoners") as MutableList<WorkathonParticipation>
    homeworkPapers = arguments.getSerializable("homeworkPapers") as MutableList<HomeworkPaper>
    testPaper = (arguments.getSerializable("testPaper") as Paper?)

    assignerNameTextView.text = workathon.assignerName

    clazzFullnameTextView.text = workathon.clazzFullname

    val remark = workathon.remark
    // A null or empty remark shows the fixed placeholder text instead of a blank field.
    if (remark == null || remark.length == 0) {
      remarkTextView.text = "无"
    } else {
      remarkTextView.text = remark
    }

    publishedOnTextView.text = DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.chineseDatePattern)

    // The deadline is optional. Without one, the same placeholder is shown.
    if (workathon.deadlineAt != null){
      deadlineOnTextView.text = DisplayFormat.formatDateChina(workathon.deadlineAt!!, DisplayFormat.dateTimePattern)
    } else {
      deadlineOnTextView.text = "无"
    }

    // The homework-dependent fields are drawn through bindHomeworkDetails so the success path
    // below can redraw them the same way.
    bindHomeworkDetails()

    // Counts the papers whose isFinished() is true and shows the count against the participant
    // total. For example, 3 finished papers and 5 participants give "3/5" in spentTimeTextView.
    var count = 0
    for (homeworkPaper in homeworkPapers) {
      if (homeworkPaper.isFinished()) {
        count++
      }
    }
    spentTimeTextView.text = count.toString() + "/" + workathoners.size

    // For a test-paper courseware, testPaper must have been passed in, or the !! throws. Other
    // coursewares hide the allow-display section and show a fixed total of 100.
    if (homework.courseware.isTestPaper) {
      totalScoreTextView.text = testPaper!!.totalScore
    } else {
      allowDisplayLayout.visibility = View.GONE
      totalScoreTextView.text = "100"
    }

    // The request is sent only when the confirmation dialog emits. Its result is observed on the
    // main thread because the handlers change views.
    allowDisplayButton.setOnClickListener {
      userBaseActivity.confirmDialog("是否允许查看答案", "学生(会员)立即可以查看正确答案, 允许后无法取消", "允许", "取消").subscribe(Consumer {
        sendAllowDisplayRequest().observeOn(AndroidSchedulers.mainThread())
          .subscribe(Consumer {
            allowDisplayButton.visibility = View.GONE
            // The returned TextbookCourseware replaces the local one so bindHomeworkDetails redraws from the
            // server's state.
            homework = it
            bindHomeworkDetails()
          }, Consumer {
            // On failure the error goes to alertError, and the button and homework stay as they
            // were.
            userBaseActivity.alertError(it)
          })
      })
    }
  }

  /**
   * Uses only homework, so it reflects whichever TextbookCourseware was last assigned. Once
   * allowDisplayCorrect is true, the button is hidden and the answer label is set.
   */
  private fun bindHomeworkDetails() {
    volumeNameTextView.text = homework.schoolbook.fullname
    textbookSeriesTextView.text = homework.textbookSeries
    coursewareCodeTextView.text = homework.courseware.code
    if (homework.allowDisplayCorrect) {
      allowDisplayButton.visibility = View.GONE
      accessAnswerTextView.text = "已允许"
    } else {
      allowDisplayButton.visibility = View.VISIBLE
    }
  }

  /**
   * Sends the current homework in a multipart body and returns the request's stream of the updated
   * TextbookCourseware.
   */
  private fun sendAllowDisplayRequest(): Observable<TextbookCourseware> {
    val activity = userBaseActivity
    val r = TeacherHomeworkAllowDisplayCorrectRequest()
    // The current homework is attached to the request's multipart body before executeRequest runs
    // it.
    r.buildMultipartBuilder().homework(homework)
    return activity.executeRequest(r)
  }
}
