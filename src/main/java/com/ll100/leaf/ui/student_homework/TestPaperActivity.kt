/*
 * Shows one homework test paper to a student. Before submission it shows a single page with the
 * paper and a start button; after submission it shows two pages, the paper with answers and a
 * ranking fragment. onSessionReady binds the header, restores saved state and then calls
 * refreshPaper, which runs loadData behind the swipe-refresh spinner and rebuilds the pager. A
 * finished attempt comes back through onActivityResult with RESULT_SUBMITTED. That path stores the
 * answer sheet and either polls once for grading or shows the result dialog. restored must be set
 * by restoreState before the first loadData, since loadData reads and clears it.
 */
package com.ll100.leaf.ui.student_homework

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.StudentAnswerSheetFetchRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.PaperSubmission as AnswerSheet
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.SubmissionState
import com.ll100.leaf.model.Paper as TestPaper
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.HomeworkSubmitFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import kotterknife.bindView
import java.util.Date

@Version(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : StudentHomeworkActivity(),
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the intent with a default of 0 and passed only to the ranking fragment.
     */
    private var workathonerId: Long = 0
    /**
     * Stays null until the homework is finished; createPaperFragment uses null to open the page
     * activity in testing mode.
     */
    var answerSheet: AnswerSheet? = null
    var testPaper: TestPaper? = null

    var detailDialog: HomeworkDetailDialog? = null

    val swipeRefreshLayout: android.support.v4.widget.SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    val stateView: com.ll100.leaf.ui.common.testable.AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)

    val viewPager: android.support.v4.view.ViewPager by bindView(R.id.homework_test_paper_viewpaper)
    val tabLayout: android.support.design.widget.TabLayout by bindView(R.id.homework_test_paper_tab)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)

    /**
     * Only RESULT_SUBMITTED is handled, and it expects "answerSheet" and "spentTime" extras; any
     * other result code leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == TestPaperActivity.RESULT_SUBMITTED) {
            answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
            val spentTime = data.extras.getLong("spentTime")

            // The in-memory homework paper gets the current time as its finish time and the
            // returned spent time, and the header is refreshed before the pages are rebuilt.
            homeworkPaper?.apply {
                finishedAt = Date()
                this.spentTime = spentTime
                headerView.setHomeworkPaper(this)
                helper.finishHomework()
            }

            setupPagesWithResult()
            // While grading is pending, the status view and a progress dialog stay up. After 5000
            // ms the sheet is fetched exactly once: if it is still pending, the user is told to
            // pull to refresh; otherwise refreshPaper reloads everything.
            if (answerSheet!!.state == SubmissionState.pending) {
                stateView.visibility = View.VISIBLE
                showProgress("正在批改试卷, 请稍后")
                Handler().postDelayed({
                    fetchAnswerSheet().subscribe({
                        dismissDialog()
                        answerSheet = it
                        if (answerSheet!!.state == SubmissionState.pending) {
                            alertError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                        } else {
                            refreshPaper()
                        }
                    }, { alertError(it) })
                }, 5000)
            } else {
                showResultDialog()
            }

        }
    }

    /**
     * Closing the dialog finishes this screen and posts a HomeworkSpeakableMarker on the default
     * EventBus.
     */
    private fun showResultDialog() {
        val resultDialog = TestPaperFinishedDialog(this)
        resultDialog.showResult(homework, testPaper!!, answerSheet!!, closeAction = {
            finish()
            EventBus.getDefault().post(HomeworkSpeakableMarker())
        })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("")

        workathonerId = intent.getLongExtra("workathonerId", 0)

        headerView.bindWorkathon(workathon, homework)
        // Only a finished homework puts its paper on the header; otherwise the header is cleared
        // with null.
        if (helper.isHomeworkFinished()) {
            headerView.setHomeworkPaper(homeworkPaper)
        } else {
            headerView.setHomeworkPaper(null)
        }

        headerView.detailShowTextView.setOnClickListener {
            // The dialog is built at click time, so it receives whatever testPaper holds then,
            // which is null before the first load completes.
            detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, testPaper)
            detailDialog!!.show()
        }

        // Must run before refreshPaper because loadData consumes the restored flag on its first
        // call.
        restoreState(savedInstanceState)
        refreshPaper()
        // The listener is attached after the first refresh is queued, so later pulls call
        // onRefresh and fetch fresh data.
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun refreshPaper() {
        // Posting waits until the layout is attached so the spinner can show. onRefresh is called
        // by hand because setting isRefreshing from code does not notify the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        loadData()
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            this.restoreFromBundle(savedInstanceState)
            // Only a paper that had loaded before the recreation was saved; else it is fetched.
            restored = phase >= initialPhase
        } else {
            restored = false
        }
    }

    private fun restoreFromBundle(savedInstanceState: Bundle) {
        // A missing phase falls back to defaultPhase, and a missing homeworkPaper becomes null
        // through the safe cast.
        phase = savedInstanceState.getInt("phase", defaultPhase)
        homeworkPaper = savedInstanceState.getSerializable("homeworkPaper") as? HomeworkPaper

        if (phase >= initialPhase) {
            // These reads use the same conditions onSaveInstanceState used to write the keys, so
            // the non-null casts find their values.
            testPaper = savedInstanceState.getSerializable("testPaper") as TestPaper

            if (helper.isHomeworkFinished()) {
                answerSheet = savedInstanceState.getSerializable("answerSheet") as AnswerSheet
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // homeworkPaper is saved unconditionally. testPaper is saved only once phase reaches
        // initialPhase, and answerSheet only if the homework is also finished.
        outState.putSerializable("homeworkPaper", homeworkPaper)

        if (phase >= initialPhase) {
            outState.putSerializable("testPaper", testPaper)

            if (helper.isHomeworkFinished()) {
                outState.putSerializable("answerSheet", answerSheet)
            }
        }
    }

    //从保存的状态恢复时跳过第一次重新加载
    private var restored = true
    /**
     * prepare emits true only when restored is set; otherwise the filter leaves it empty and
     * switchIfEmpty runs the network requests. For example, after a rotation with a loaded paper,
     * the first call rebuilds the pages from the restored fields, and because restored is cleared
     * right away, every later refresh fetches.
     */
    private fun loadData() {
        val prepare = Observable.just(restored).filter { it }
        restored = false
        // The zip waits for all three requests. The two String results are discarded, and only the
        // test paper is kept.
        if (helper.isHomeworkUnfinished()) {
            prepare.switchIfEmpty(
                    Observable.zip(refreshHomework(),
                            fetchHomeworkPaper(),
                            fetchTestPaper(),

                            io.reactivex.functions.Function3 { _: String, _: String, testPaper: TestPaper ->
                                this.testPaper = testPaper
                                true
                            }
                    )
                            .doOnNext { this.resetPhase() }
                            .observeOn(AndroidSchedulers.mainThread())
            )
                    .subscribe({
                        // Runs on the main thread: the restored path emits synchronously, and the
                        // fetch path switches threads with observeOn.
                        setupSinglePage()
                        swipeRefreshLayout.isRefreshing = false
                    }, {
                        swipeRefreshLayout.isRefreshing = false
                        alertError(it)
                    })
        } else {
            // In this branch, doOnNext and observeOn sit after switchIfEmpty, so resetPhase also
            // runs for a restored emission, unlike the unfinished branch.
            prepare.switchIfEmpty(
                    Observable.zip(fetchTestPaper(), fetchAnswerSheet(),
                            io.reactivex.functions.BiFunction<TestPaper, AnswerSheet, Boolean> { testPaper: TestPaper, answerSheet: AnswerSheet ->
                                this.testPaper = testPaper
                                this.answerSheet = answerSheet
                                // Reaching initialPhase makes onSaveInstanceState keep the paper
                                // and answer sheet across recreation.
                                phase = initialPhase
                                true
                            })
            )
                    .doOnNext { this.resetPhase() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        setupPagesWithResult()
                        swipeRefreshLayout.isRefreshing = false
                    }, {
                        swipeRefreshLayout.isRefreshing = false
                        alertError(it)
                    })
        }
    }

    private fun setupSinglePage() {
        // Adds 10 dp of bottom padding to the header and wires its start button to open the page
        // activity for a new attempt.
        headerView.setPadding(0, 0, 0, dip(10))
        headerView.startButton.setOnClickListener { startPageActivity() }

        val fragments = listOf(
                "" to createPaperFragment()
        )

        // The current page index is kept while the adapter is replaced, so a refresh does not jump
        // back to the first tab.
        val index = viewPager.currentItem
        viewPager.adapter = PaperPagerAdapter(fragments, fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = index

        updateTabVisibility(fragments.size)
    }

    private fun setupPagesWithResult() {
        // Needs both answerSheet and testPaper non-null; every caller invokes it only after both
        // are loaded, restored or returned from a submission.
        headerView.bindPaper(answerSheet!!, testPaper!!)

        val fragments = listOf(
                "" to createPaperFragment(),
                "" to createResultFragment()
        )

        val index = viewPager.currentItem
        viewPager.adapter = PaperPagerAdapter(fragments, fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = index

        updateTabVisibility(fragments.size)

        // Only a processed sheet hides the status view; a pending sheet leaves it as set by
        // onActivityResult.
        if (answerSheet?.state == SubmissionState.processed) {
            stateView.visibility = View.GONE
        }
    }

    private fun createResultFragment(): HomeworkTestpaperRankFragment {
        return HomeworkTestpaperRankFragment.newInstance(homework, workathon, workathonerId)
    }

    private fun createPaperFragment(): HomeworkTestPaperDetailFragment {
        val fragment = HomeworkTestPaperDetailFragment.newInstance(answerSheet, testPaper!!, homework)
        // One intent is built per fragment and reused for every question tap, with entryId
        // overwritten each time. With an answer sheet it carries review extras; without one it
        // carries the testing flag.
        val attachIntent = Intent(this, TestPaperPageActivity::class.java)
        if (answerSheet != null) {
            attachIntent.putExtra("answerSheet", answerSheet)
            attachIntent.putExtra("interpretation", answerSheet!!.interpretation)
            attachIntent.putExtra("remindString", getRemindString())
            attachIntent.putExtra("homeworkPaper", homeworkPaper)
        } else {
            attachIntent.putExtra("testing", true)
        }
        attachIntent.putExtra("homework", homework)
        attachIntent.putExtra("testPaper", testPaper)

        fragment.onQuestionSelected = { entryId ->
            attachIntent.putExtra("entryId", entryId)
            startActivity(attachIntent)
        }

        return fragment
    }

    /**
     * One page hides the tab strip, and two or more show it.
     */
    fun updateTabVisibility(fragmentsSize: Int) {
        if (fragmentsSize <= 1) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun fetchTestPaper(): Observable<TestPaper> {
        val request = TestPaperDetail()
        val ambiguous = request.buildMultipartBuilder()
        // The homework is passed both as the homework and as the partition of the multipart
        // request.
        ambiguous.withHomework(homework).withPartition(homework)
        return executeRequest(request)
    }

    private fun fetchAnswerSheet(): Observable<AnswerSheet> {
        val request = StudentAnswerSheetFetchRequest()
        val ambiguous = request.buildMultipartBuilder()
        // Requires homeworkPaper to be non-null, as it is once homework has been submitted or
        // restored.
        ambiguous.homeworkPaper(homeworkPaper!!)
        return executeRequest(request)
    }

    private fun startPageActivity() {
        mixpanel.trackEvent("学生开始作业练习", testPaper!!)
        // The request code 0 is not checked; onActivityResult looks only at the result code.
        startActivityForResult(intentFor<TestPaperPageActivity>(
                "testPaper" to testPaper,
                "homework" to homework,
                "homeworkPaper" to homeworkPaper,
                "workathon" to workathon,
                "schoolbook" to homework.schoolbook,
                "testing" to true,
                "previewFragmentClass" to HomeworkSubmitFragment::class.java
        ), 0)
    }

    /**
     * Returns the first applicable notice. The first applies when homework.allowDisplayCorrect is
     * false, and the second when the paper has a non-blank productCode the student does not own.
     * Otherwise it returns null, meaning correct answers may be shown.
     */
    private fun getRemindString(): String? {
        if (!homework.allowDisplayCorrect) {
            return "该作业老师尚未批改，无法查看正确答案"
        } else if (!testPaper!!.productCode.isNullOrBlank()) {
            if (!student.isOwned(testPaper!!.productCode!!)) {
                return "您当前尚未开通会员，无法查看正确答案"
            }
        }

        return null
    }

    companion object {
        /**
         * Result code that the page activity returns after a submission; onActivityResult reacts
         * only to this value.
         */
        val RESULT_SUBMITTED: Int = 2
    }

    /**
     * Serves a fixed list of already-created fragments. Titles are the pair's first elements,
     * which are empty here, and saveState returns null so no adapter state is kept.
     */
    inner class PaperPagerAdapter(private val fragments: List<Pair<String, Fragment>>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles: List<String>

        init {
            this.titles = fragments.map { it.first }
        }

        override fun getItem(position: Int): Fragment? {
            return fragments[position].second
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }

}
