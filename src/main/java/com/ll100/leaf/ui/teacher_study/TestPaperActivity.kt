/*
 * Teacher-side screen for a test-paper courseware. On start and on each pull-to-refresh it loads
 * the paper and its partitions in parallel, then the answer sheet, and fills the RecyclerView with
 * question pages. The answer button opens the paper in testing mode, and a returned answer sheet
 * switches the list to finished pages that show the user's inputs. A floating publish button
 * either asks for a partition first, when partitions exist, or goes straight to the class list.
 * onSessionReady must read the intent extras before any refresh, because every request and the
 * publish selection use them.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotterknife.bindView
import com.github.clans.fab.FloatingActionButton
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.AnswerSheetRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.client.TestPaperPartitionList
import com.ll100.leaf.model.PaperSubmission as AnswerSheet
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperIndex
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.SubmissionState
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.PageBuilder
import com.ll100.leaf.ui.common.testable.PageStatus
import com.ll100.leaf.ui.common.testable.QuestionPageMerger
import com.ll100.leaf.ui.common.testable.StatPageListAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperSubmitFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.student_study.TestPaperActivity as StudentTestPaperActivity
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.ui.teacher_homework.MaterialSelection
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.intentFor
import timber.log.Timber
import java.io.Serializable

@Version(R.layout.activity_teacher_study_test_paper)
class TestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Stays null until the first load finishes; the methods that use it with !! must only run after
   * that.
   */
  private var testPaper: Paper? = null
  private var answerSheet: AnswerSheet? = null
  var interpretation: PaperIndex? = null
  private var selectedPartition: Partition? = null
  lateinit var courseware: Courseware
  lateinit var schoolbook: Schoolbook
  lateinit var textbook: Textbook

  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)

  val stateView: AnswerSheetStatusView by bindView(R.id.study_test_paper_state)

  val headerView: StudyTestPaperHeader by bindView(R.id.study_test_paper_header_view)

  val recyclerView: RecyclerView by bindView(R.id.recycler)

  val floatingActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    val data = intent
    // Each extra must be present and of the aliased type, or the cast throws before the screen is
    // set up.
    textbook = data.getSerializableExtra("textbook") as Textbook
    courseware = data.getSerializableExtra("courseware") as Courseware
    schoolbook = data.extras.getSerializable("schoolbook") as Schoolbook

    setToolbarTitle("试卷练习")
    headerView.setCourseware(courseware)
    headerView.setSchoolBook(schoolbook)
    headerView.setTitle("试卷练习")

    // Starts the first load before the listener is attached; the listener only covers later manual
    // pulls.
    refreshOnLayout()
    swipeRefreshLayout.setOnRefreshListener(this)
    Timber.d("Courseware: %s", courseware.id)
  }

  /**
   * Branches on resultCode, not requestCode, because both screens are started with request code 0.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == StudentTestPaperActivity.resultCode) {
      answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
      showAnswerSheet()
      if (answerSheet!!.state == SubmissionState.pending) {
        stateView.visibility = View.VISIBLE
      }
    }
    if (resultCode == PublishByPartitionDialog.resultCode) {
      // The safe cast leaves selectedPartition null if the dialog returns no partition.
      selectedPartition = data!!.extras.getSerializable("selectPartition") as? Partition
      openClazzList()
    }
  }

  /**
   * Needs testPaper to be loaded already. It rebuilds the list as FINISHED pages using the sheet's
   * inputs. A later refresh rebuilds the list as pending, because setupAnswerButton passes null.
   */
  private fun showAnswerSheet() {
    headerView.setAnswerSheet(answerSheet!!, testPaper!!)
    setupEntryAdapter(answerSheet)
    headerView.answerButton.visibility = View.GONE
    if (answerSheet?.state == SubmissionState.processed) {
      stateView.visibility = View.GONE
    }
  }

  private fun refreshOnLayout() {
    // Posting defers the work until the layout is attached, so the refresh spinner can be shown.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    loadTestPaperAndPartitions()
  }

  var partitions: List<Partition> = ArrayList()

  private fun loadTestPaperAndPartitions() {
    // zip waits for both requests and stores their results as side effects; its String result is
    // thrown away. flatMap then runs the answer-sheet request, which reads testPaper, so it must
    // come after zip. Any error shows an alert and finishes the activity.
    Observable
        .zip(buildTestPaperRequest(), buildPartitionsRequest(), BiFunction<Paper, List<Partition>, String> { testPaper, partitions ->
          this@TestPaperActivity.testPaper = testPaper
          this@TestPaperActivity.partitions = partitions
          "OK"
        })
        .flatMap { buildAnswerSheetRequest() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ loadedInterpretation ->
          interpretation = loadedInterpretation.interpretation

          // Runs on every refresh; the click handler and publish button are only set up on the
          // first load.
          setupAnswerButton()
          swipeRefreshLayout.isRefreshing = false
        }, { err ->
          alertErrorThenFinish(err)
        })
  }

  /**
   * Guards the one-time wiring, so repeated refreshes do not add duplicate click subscriptions or
   * extra publish buttons.
   */
  private var answerButtonReady = false

  private fun setupAnswerButton() {
    setupEntryAdapter(null)
    if (answerButtonReady) return
    answerButtonReady = true
    RxView.clicks(headerView.answerButton).subscribe {
      openTestPaperPage()
    }

    addPublishButton("布置作业")
  }

  /**
   * Builds a mini menu button in the teacher colour. A click closes the menu, then chooses the
   * publish path.
   */
  private fun addPublishButton(text: String) {
    val context: Context = this
    val iconView: FloatingActionButton = FloatingActionButton(context)

    iconView.labelText = text
    iconView.buttonSize = FloatingActionButton.SIZE_MINI
    iconView.colorNormal = ContextCompat.getColor(context, R.color.teacher_theme)
    iconView.colorPressed = ContextCompat.getColor(context, R.color.teacher_theme)
    iconView.colorRipple = ContextCompat.getColor(context, R.color.teacher_theme)
    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_publish_homework))

    floatingActionMenu.addMenuButton(iconView)
    iconView.setOnClickListener {
      floatingActionMenu.close(true)
      // A non-empty list opens the partition dialog, whose result comes back through
      // onActivityResult. An empty list publishes with whatever selectedPartition holds, which is
      // null unless a partition was picked earlier.
      if (partitions.isNotEmpty()) {
        startActivityForResult(intentFor<PublishByPartitionDialog>("partitions" to partitions), 0)
      } else {
        openClazzList()
      }
    }
  }

  /**
   * A result from this screen is handled in onActivityResult when it carries the student screen's
   * result code.
   */
  private fun openTestPaperPage() {
    startActivityForResult(intentFor<TestPaperPageActivity>(
        "testPaper" to testPaper,
        "schoolbook" to schoolbook,
        "testing" to true,
        "previewFragmentClass" to TestPaperSubmitFragment::class.java
    ), 0)
  }

  /**
   * The request is configured with the courseware before it is executed.
   */
  private fun buildTestPaperRequest(): Observable<Paper> {
    val request = TestPaperDetail()
    val requestBuilder = request.buildMultipartBuilder()
    requestBuilder.withCourseware(courseware)
    return executeRequest(request)
  }

  private fun buildPartitionsRequest(): Observable<List<Partition>> {
    val request = TestPaperPartitionList()
    val requestBuilder = request.buildMultipartBuilder()
    requestBuilder.withCourseware(courseware)
    return executeRequest(request)
  }

  /**
   * Replaced with a new adapter each time setupEntryAdapter runs.
   */
  lateinit var recycleAdapter :StatPageListAdapter
  private fun buildAnswerSheetRequest(): Observable<AnswerSheet> {
    val request = AnswerSheetRequest()
    val requestBuilder = request.buildMultipartBuilder()
    // Uses the loaded paper, not the courseware, so testPaper must be set first.
    requestBuilder.withCourseware(testPaper!!)
    return executeRequest(request)
  }

  /**
   * Merges the paper's entries into sections and then pages. The adapter receives a callback that
   * forwards to the nullable entrySelected, because the page intent is only finished further down.
   */
  private fun setupEntryAdapter(answerSheet: AnswerSheet?) {
    // Set once the page intent is filled in; the adapter calls it when an entry is picked
    var entrySelected: ((Long) -> Unit)? = null

    val context: Context = this
    val pageIntent = Intent(context, TestPaperPageActivity::class.java)
    val merger = QuestionPageMerger(true)
    val pages = merger.buildSections(testPaper!!.entries).buildPages()

    recycleAdapter = answerSheet?.let {
      StatPageListAdapter(pages, { entrySelected?.invoke(it)}, testPaper!!.partitions, PageStatus.FINISHED, answerSheet.userInputs)
    } ?: StatPageListAdapter(pages, { entrySelected?.invoke(it) } , testPaper!!.partitions, PageStatus.PENDING)

    // Holds one empty QuestionAnswer per input of each question entry. For example, questions with
    // 3 and 2 inputs give 5 answers.
    val blankAnswerSheet = AnswerSheet()
    blankAnswerSheet.interpretation = interpretation
    testPaper!!.entries.filter { it.isQuestion }.forEach {
      blankAnswerSheet.userInputs += it.question!!.inputs.map { QuestionAnswer(it) }
    }


    // A real sheet takes precedence over the blank one.
    pageIntent.putExtra("answerSheet", answerSheet ?: blankAnswerSheet)
    pageIntent.putExtra("interpretation", interpretation)
    pageIntent.putExtra("testPaper", testPaper)

    // Every pick reuses the same intent and overwrites entryId before starting the page.
    entrySelected = {
      pageIntent.putExtra("entryId", it)
      startActivity(pageIntent)
    }

    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.adapter = recycleAdapter
  }

  private fun openClazzList() {
    // The partition is null when publishing without choosing one.
    val materialSelection = MaterialSelection(courseware, selectedPartition, schoolbook, textbook)
    val choseCoursewares = listOf(materialSelection)

    // The list is cast to Serializable so that it can be stored as an intent extra.
    startActivity(intentFor<ClazzListActivity>(
        "choseCoursewares" to choseCoursewares as Serializable,
        "filterBySubject" to schoolbook.subject
    ))
  }
}
