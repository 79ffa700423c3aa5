/*
 * Shows a test paper preview before publishing. The activity reads a Courseware2 extra, requests
 * TestPaperDetail for it and renders each paper entry into contentLayout. A question entry becomes
 * a PropsContainerView, followed by option views for select and boolean questions or by a text
 * area for textarea questions. Suite entries and all other entries are rendered as SummaryListView
 * content. A single TestableState instance is shared by every question view, and its feedback
 * dialog and player are released in onDestroy.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.testable.BaseProps
import com.ll100.leaf.ui.common.testable.SummaryListView
import com.ll100.leaf.ui.common.testable.OptionItemView
import com.ll100.leaf.ui.common.testable.PropsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.TestableState
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

class TeacherTestPaperPublishPreviewDialog: BaseActivity() {

  lateinit var presenter: TestableState

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_preview_view)
    titleTextView.visibility = View.GONE

    // The presenter is set up as playing, without auto-advance and with answers hidden, so the
    // preview shows questions without solutions.
    presenter = TestableState(this)
    presenter.isPlaying = true
    presenter.autoAdvance = false
    presenter.showAnswers = false

    cancelButton.setOnClickListener { finish() }

    // 获取传递的试卷课件
    val courseware = intent.getExtras().getSerializable("courseware") as Courseware2

    loadPreviewEntries(courseware)
  }

  override fun onDestroy() {
    // The presenter's dialog and player are released before super so they do not outlive the
    // activity.
    presenter.feedbackDialog.shutdown()
    presenter.player.release()
    super.onDestroy()
  }

  /** 获取预览数据  */
  fun loadPreviewEntries(courseware: Courseware2) {
    val request = TestPaperDetail()
    request.buildMultipartBuilder().withCourseware(courseware)
    // Results are observed on the main thread because showEntries modifies views.
    executeRequest(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ paper -> showEntries(paper.entries) }, { error -> alertError(error) })
  }

  /** 按照试卷内容展示  */
  fun showEntries(entries: List<PaperEntry>) {
    // Clears earlier children so a repeated call does not append duplicates.
    contentLayout.removeAllViews()

    // 等 contentLayout 加载完毕再渲染进去
    contentLayout.post {
      // 逐个渲染内容项
      for (entry in entries) {
        // The width is read inside post, after layout; read before layout it could still be zero.
        val width = contentLayout.measuredWidth
        val props = BaseProps(17F, width, -1L, ContextCompat.getColor(this, R.color.testable_text_color))

        if (entry.isQuestion) {
          // 如果是题目的话渲染特殊布局
          val propsContainerView = PropsContainerView(this, null)
          val question = entry.question!!
          // Question views are sized to the screen width, whereas other entries use the measured
          // width of contentLayout.
          val questionProps = QuestionProps(
            15F,
            DimensUtil.getScreenWidth(this),
            question,
            entry.questionNo,
            presenter,
            entry.id,
            ContextCompat.getColor(this, R.color.testable_text_color),
            entry.questionScore,
            true,
            true
          )
          propsContainerView.renderContent(questionProps)
          contentLayout.addView(propsContainerView)

          // Select and boolean questions both render their options, each with 20 px of left
          // padding.
          if (question.type === QuestionType.select || question.type === QuestionType.boolean) {
            // 如果是选择题，渲染选项内容
            for (option in question.options) {
              val optionView = OptionItemView(this)
              optionView.bindOption(option, questionProps)
              optionView.resetStyle()
              optionView.setPadding(20, 0, 0, 0)
              contentLayout.addView(optionView)
            }
          }
          // Only textarea questions get an editable text area, and it is made focusable by touch.
          if (question.type === QuestionType.textarea) {
            // 如果是主观题，渲染文本框
            val questionTextAreaView = QuestionTextAreaView(this, questionProps)
            questionTextAreaView.bindQuestion()
            questionTextAreaView.textArea.setFocusableInTouchMode(true)
            contentLayout.addView(questionTextAreaView)
          }
        } else if (entry.type === EntryType.suite) {
          // 如果是套题则按照套题内容渲染
          renderContent(entry.suite!!.formattedContent, props)
        } else {
          // Non-question, non-suite entries render their own formatted content with the same
          // props.
          renderContent(entry.formattedContent, props)
        }
      }

      // Children are refreshed only after all entries are added; the range runs from 0 to
      // childCount - 1 and is empty when there are no children.
      for (i in 0..contentLayout.childCount-1) {
        val view = contentLayout.getChildAt(i)
        if (view is  PropsContainerView) {
          view.refreshChildren()
        }
      }
    }
  }

  /** 以特定样式渲染内容  */
  fun renderContent(formattedContent: List<BaseRecord>, props: BaseProps) {
    // Each call adds a new SummaryListView to the end of contentLayout.
    val formattedContentView = SummaryListView(this)
    formattedContentView.populate(formattedContent, props)
    contentLayout.addView(formattedContentView)
  }

  /**
   * These views are bound lazily through kotterknife, so they resolve only after setContentView
   * has run.
   */
  val cancelButton: FloatingDraggableActionButton by bindView(R.id.close_button)

  val contentLayout: LinearLayout by bindView(R.id.content_layout)

  val titleTextView: TextView by bindView(R.id.dialog_preview_view_title)
}
