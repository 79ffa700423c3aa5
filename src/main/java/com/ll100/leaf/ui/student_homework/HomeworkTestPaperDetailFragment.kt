/*
 * Shows a test paper's questions as a scrolling list of pages, optionally with a student's
 * submission, and offers a floating menu that turns that submission into a new redo or strengthen
 * exam. Factory.newInstance packs the paper, the nullable submission and the homework into the
 * arguments. onViewReady reads them back, builds pages with QuestionPageMerger and picks the
 * adapter status: FINISHED with the submission's user inputs, or PENDING without them. The menu
 * buttons send the submission through userBaseActivity.executeRequest and open ExamPageActivity
 * with the returned exam on the main thread. Question taps go to onQuestionSelected, which the
 * host sets.
 */
package com.ll100.leaf.ui.student_homework

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotterknife.bindView
import com.github.clans.fab.FloatingActionButton
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.RedoExam
import com.ll100.leaf.client.StrengthenExam
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Paper as TestPaper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamTestFragment
import com.ll100.leaf.ui.common.testable.PageBuilder
import com.ll100.leaf.ui.common.testable.PageStatus
import com.ll100.leaf.ui.common.testable.QuestionPageMerger
import com.ll100.leaf.ui.common.testable.StatPageListAdapter
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

@Version(R.layout.fragment_homework_testpaper_detail)
class HomeworkTestPaperDetailFragment: BaseFragment() {
  lateinit var testPaper: TestPaper
  lateinit var homework: Homework
  lateinit var schoolbook: Textbook
  lateinit var recycleAdapter: StatPageListAdapter
  /**
   * The host sets this. The adapter's selection callback forwards the question id to it, and while
   * it is null, taps do nothing.
   */
  var onQuestionSelected: ((id: Long) -> Unit)? = null

  val floatingDraggableActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)
  val testPaperRedoButton: FloatingActionButton by bindView(R.id.testPaper_redo_button)
  val testPaperStrengthButton: FloatingActionButton by bindView(R.id.testPaper_strength_button)
  val recyclerView: RecyclerView by bindView(R.id.recycler)
  /**
   * Null when no submission was passed. It decides the adapter status and the menu, and both
   * exam-creation requests send it.
   */
  private var answerSheet: PaperSubmission? = null
  /**
   * Needs arguments written by newInstance. testPaper and homework are cast as non-null, while
   * answerSheet uses a safe cast, so a missing or null entry leaves it null.
   */
  override fun onViewReady() {
    testPaper = arguments.getSerializable("testPaper") as TestPaper
    answerSheet = arguments.getSerializable("answerSheet") as? PaperSubmission
    homework = arguments.getSerializable("homework") as Homework
    schoolbook = homework.schoolbook

    // The merger groups the paper's entries into sections, and buildPages then flattens those
    // sections into the page list the adapter shows.
    val logic = QuestionPageMerger(true)
    val pages = logic.buildSections(testPaper.entries)
    val pageSections = pages.buildPages()

    val optionSelector: (Long?) -> Unit = { id ->
      onQuestionSelected?.invoke(id!!)
    }
    val partitions = testPaper.partitions
    // The menu appears only if at least one user input is collected. For example, three inputs
    // with none collected keep it hidden, but the adapter still gets FINISHED and all the inputs.
    answerSheet?.let { answerSheet ->
      val collectedInputs = answerSheet.userInputs?.filter { it.collected }
      if (collectedInputs != null && collectedInputs.isNotEmpty()) {
        setupFloatingMenu()
      }
      recycleAdapter = StatPageListAdapter(pageSections, optionSelector, partitions, PageStatus.FINISHED, answerSheet.userInputs)
    } ?: run {
      recycleAdapter = StatPageListAdapter(pageSections, optionSelector, partitions, PageStatus.PENDING)
    }
    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.adapter = recycleAdapter
  }

  /**
   * It is called only from onViewReady when collected inputs exist, so without them the menu's
   * visibility is never changed here.
   */
  private fun setupFloatingMenu() {
    floatingDraggableActionMenu.setClosedOnTouchOutside(true)
    floatingDraggableActionMenu.visibility = View.VISIBLE
    testPaperRedoButton.setImageResource(R.drawable.menu_icon_repeat)
    testPaperStrengthButton.setImageResource(R.drawable.menu_icon_strengthen)

    testPaperRedoButton.setOnClickListener {
      createRedoTestPaper()
    }
    testPaperStrengthButton.setOnClickListener {
      createStrengthenTestPaper()
    }
  }

  /**
   * Closes the menu first. An account that does not own HomeworkSpeakableActivity.memberKey gets
   * an alert and an early return, before any progress dialog. Otherwise the submission goes out as
   * a StrengthenExam request. On success the progress dialog is dismissed after ExamPageActivity
   * is started in testing mode, and an error goes to alertError.
   */
  private fun createStrengthenTestPaper() {
    floatingDraggableActionMenu.close(true)
    if (!userBaseActivity.account.isOwned(HomeworkSpeakableActivity.memberKey)) {
      userBaseActivity.showAlert("您必须购买会员才能继续使用！")
      return
    }

    userBaseActivity.showProgress("正在创建新试卷...")
    userBaseActivity.executeRequest(StrengthenExam().apply {
      buildMultipartBuilder().withAnswerSheet(answerSheet!!)
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({
      val rst = it
      userBaseActivity.startActivity<ExamPageActivity>(
          "schoolbook" to schoolbook,
          "testing" to true,
          "exam" to rst,
          "previewFragmentClass" to ExamTestFragment::class.java
      )
      userBaseActivity.dismissDialog()
    }, {
      userBaseActivity.alertError(it)
    })
  }

  /**
   * Same flow as the strengthen path, with one more gate: homework.allowDisplayCorrect must be
   * true. That check runs after the membership check, so a non-member only ever sees the
   * membership alert. This path also passes "previewType" to ExamPageActivity.
   */
  private fun createRedoTestPaper() {
    floatingDraggableActionMenu.close(true)
    if (!userBaseActivity.account.isOwned(HomeworkSpeakableActivity.memberKey)) {
      userBaseActivity.showAlert("您必须购买会员才能继续使用！")
      return
    }

    if (!homework.allowDisplayCorrect) {
      userBaseActivity.showAlert("老师尚未批改作业，无法重做错题")
      return
    }

    userBaseActivity.showProgress("正在创建新试卷...")
    userBaseActivity.executeRequest(RedoExam().apply {
      buildMultipartBuilder().withAnswerSheet(answerSheet!!)
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({
      val exam = it
      userBaseActivity.startActivity<ExamPageActivity>(
          "schoolbook" to schoolbook,
          "testing" to true,
          "exam" to exam,
          "previewType" to "Exam",
          "previewFragmentClass" to ExamTestFragment::class.java
      )
      userBaseActivity.dismissDialog()
    }, {
      userBaseActivity.alertError(it)
    })
  }

  /**
   * testPaper and homework go in through bundleOf, and the nullable answerSheet is added with
   * putSerializable. When it is absent, onViewReady's safe cast reads it back as null.
   */
  companion object Factory {
    fun newInstance(answerSheet: PaperSubmission?, testPaper: TestPaper, homework: Homework): HomeworkTestPaperDetailFragment {
      val fragment = HomeworkTestPaperDetailFragment()

      val arguments = bundleOf(
          "testPaper" to testPaper,
          "homework" to homework
          )
      arguments.putSerializable("answerSheet", answerSheet)
      fragment.arguments = arguments
      return fragment
    }

  }

}
