/*
 * Shows a teacher per-question results for one homework. newInstance packs the homework,
 * participants and paper into arguments, and onViewReady reads them back and starts reloadData.
 * Each load fetches the homework's answer sheets and rebuilds two maps keyed by question id and
 * then submission id: one for status and one for summed score. It then builds question pages from
 * the paper and updates the adapter. The adapter gets these same map objects, which are cleared
 * and refilled but never replaced; tapping a question opens its per-participant view.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.model.SuiteRepository
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.QuestionPageMerger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.math.BigDecimal

@Version(R.layout.fragment_homework_detail)
class HomeworkDetailFragment2: BaseFragment() {

	val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_container)
	val recyclerView by bindView<RecyclerView>(R.id.recycler)

	var submissions = ArrayList<PaperSubmission>()
	/**
	 * Question id to submission id to the status kept for that pair.
	 */
	private val answerStates: MutableMap<Long, MutableMap<Long, SubmissionStatus>> = HashMap()
	/**
	 * Question id to submission id to the sum of every input's score for that pair.
	 */
	private val scoresByQuestion: MutableMap<Long, MutableMap<Long, BigDecimal>> = HashMap()
	private var workathonerCount = 0
	var workathoners: MutableList<WorkathonParticipation> = mutableListOf()

	lateinit var recycleAdapter: WorkathonStatisticsAdapter
	lateinit var homework: TextbookCourseware
	lateinit var testPaper: Paper
	lateinit var suiteRepo : SuiteRepository

	override fun onViewReady() {
		homework = (arguments.getSerializable("homework")) as TextbookCourseware
		workathoners = arguments.getSerializable("workathoners") as MutableList<WorkathonParticipation>
		workathonerCount = workathoners.size
		testPaper = arguments.getSerializable("testPaper") as Paper
		swipeRefreshLayout.setOnRefreshListener({ reloadData() })
		// Results are delivered through observeOn on the main thread, so recycleAdapter below is
		// assigned before the subscriber calls it.
		reloadData()

		this.recycleAdapter = WorkathonStatisticsAdapter(ArrayList(), answerStates, scoresByQuestion, workathonerCount, submissions) { questionEntry ->
			val question = questionEntry.question!!
			val suiteId = question.suiteId
			// A question without a suite id looks up -1.
			val questionSuite = suiteRepo.idIndex.findLast(suiteId ?: -1L)

			val intent = intentFor<WorkathonersQuestionStateActivity>("workathoners" to (workathoners as Serializable),"homework" to homework,
					"questionEntry" to questionEntry, "questionSuite" to questionSuite)
			startActivityForResult(intent,HomeworkMainActivity.requestCode)
		}
		recyclerView.layoutManager = LinearLayoutManager(activity)
		recyclerView.adapter = recycleAdapter
	}

	fun reloadData() {
		fetchSubmissions().observeOn(AndroidSchedulers.mainThread())
				.doAfterTerminate(Action { swipeRefreshLayout.isRefreshing = false; })
				.subscribe(Consumer { submissions1 ->
					submissions = submissions1
					// Stats are rebuilt before the adapter is updated, so it reads maps that match
					// the new submissions.
					rebuildStats()
					val merger = QuestionPageMerger(true)
					val bigQuestions = merger.buildSections(testPaper.entries).buildPages()
					// suiteRepo is only set here; the click handler reads it, and items to click
					// appear only after this update.
					this.suiteRepo = merger.suiteRegistry
					recycleAdapter.updatePages(bigQuestions)
					recycleAdapter.updateAnswerSheets(submissions)
				}, Consumer { e -> userBaseActivity.alertError(e) })
	}

	private fun rebuildStats() {
		answerStates.clear()
		scoresByQuestion.clear()

		for (submission in submissions) {

			for (answer in submission.userInputs) {
				// Creates the inner map on the first input for a question, so the lookups below
				// never see null.
				var map = answerStates.get(answer.questionId) ?: HashMap()
				answerStates.put(answer.questionId, map)
				val state : SubmissionStatus? = answerStates.get(answer.questionId)!!.get(submission.id)
				val sta = arrayListOf(SubmissionStatus.pending, SubmissionStatus.wrong, SubmissionStatus.correct)

				// The stored status only moves down the order pending < wrong < correct
				sta.takeWhile { state != it }
						.filter { station -> answer.status == station }
						.forEach { answerStates.get(answer.questionId)!!.put(submission.id, it) }

				val scoreMap = scoresByQuestion.get(answer.questionId) ?: HashMap()
				scoresByQuestion.put(answer.questionId, scoreMap)
				val old = ((scoresByQuestion.get(answer.questionId)!!.get(submission.id) ?: BigDecimal(0)))
				// A null score counts as zero; inputs scored 1.5 and 2 for one question in one
				// submission store 3.5.
				scoresByQuestion.get(answer.questionId)!!.put(submission.id, old.add(answer.score ?: BigDecimal(0)))
			}
		}
	}

	private fun fetchSubmissions(): Observable<ArrayList<PaperSubmission>> {
		val req = AnswerSheetListRequest();
		req.buildMultipartBuilder().withHomework(homework)
		return userBaseActivity.executeRequest(req)
	}

	companion object Factory {
		fun newInstance(homework: TextbookCourseware,workathoners : List<WorkathonParticipation>,testPaper: Paper): HomeworkDetailFragment2 {
			val answerSheetFragment = HomeworkDetailFragment2()
			// These keys must match the ones onViewReady reads.
			answerSheetFragment.arguments = bundleOf("workathoners" to (workathoners as Serializable),
					"homework" to homework,"testPaper" to testPaper)
			return answerSheetFragment
		}
	}
}
