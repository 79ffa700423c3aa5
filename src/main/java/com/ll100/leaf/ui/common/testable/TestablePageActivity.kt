/*
 * Shows a paper as a swipeable sequence of pages and walks the user through it, validating each
 * question page before moving on. onSessionReady builds a plain TestableState, reads the intent
 * extras and, in testing mode, keeps the screen on and starts the spent-time timer. loadEntries
 * must come later: it replaces the presenter through createPresenter, installs a PageAdapter that
 * picks a fragment type per page, and hooks page changes to showPage. The pager index maps
 * straight to presenter.pages, plus one trailing summary index while a test is being answered. The
 * floating suite and preview buttons open dialogs whose result codes come back to onActivityResult
 * to restore the buttons or jump to an entry.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.jzvd.JZVideoPlayer
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperIndex
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.courseware.SpentTimeTracker
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.bundleOf
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable

@Version(R.layout.activity_homework_answer)
open class TestablePageActivity : AccountActivity(), SpentTimeTracker, TestableBridge {

    /**
     * Pager positions 0 until pageCount; swiping can be switched off through setPagingEnabled,
     * which the scroll listener and enablePaging/disablePaging use.
     */
    val viewPager: ScrollControlViewPager by bindView(R.id.homework_answer_viewpager)
    val spentTimeLayout: LinearLayout by bindView(R.id.homework_answer_spent_time_layout)
    private val spentTimeTextView: TextView by bindView(R.id.homework_answer_spent_time)
    private val headingTextView: TextView by bindView(R.id.homework_answer_heading)
    private val pageCountTextView: TextView by bindView(R.id.homework_answer_sum)
    private val currentQuestionCountTextView: TextView by bindView(R.id.homework_answer_currentCount)
    val finishedTextView: TextView by bindView(R.id.homework_answer_finished)
    val suiteButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_show_suite)
    val previewButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_preview_suite)
    val remindStringLayout: RelativeLayout by bindView(R.id.homework_remind_string_layout)

    var schoolbook: Textbook? = null
        private set
    var interpretation: PaperIndex? = null
        private set
    private var remindString: String? = null
    /**
     * Re-entry guard for submitCurrentPage; it also stops the scroll listener from running its own
     * validation while a submit is in flight.
     */
    private var isSubmitting = false
    /**
     * Read from the "testing" extra and defaults to false; together with presenter.isPlaying it
     * decides the summary page, the exit confirmation and the remind view.
     */
    var isTesting: Boolean = false
        private set
    var previewFragmentClass: Class<out TestablePreviewFragment>? = null
        private set

    override var spentTimeInterval: Disposable? = null
    /**
     * Lateinit: onSessionReady sets a basic TestableState so that loadExtras can read it, and
     * loadEntries later swaps in the one built by createPresenter.
     */
    lateinit var presenter: TestableState
    /**
     * Stays null until setSpentTime is called; ticks update the label only once it has a value.
     */
    var spentTime: Long? = null
        private set
    /**
     * Rebuilt from the entries on each loadEntries call.
     */
    private var pages = ArrayList<TestPage>()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // Must run before loadExtras, because updateRemindView reads presenter.isPlaying.
        presenter = TestableState(this)

        loadExtras()

        if (isTesting) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            startSpentTimeTimer()
        }

        previewButton.setOnClickListener {
            // Only suite pages react; on any other page type the click does nothing.
            val page = presenter.pages[viewPager.currentItem]

            (page as? SuitePage)?.let {
                val suiteId = it.suite.id

                // Collects the entries of every question page belonging to this suite, in the
                // order the repository returns them.
                val questionPages = presenter.questionPageRepo.suiteId.findAll(suiteId)
                val entries = ArrayList<PaperEntry>()
                questionPages.forEach { questionPage -> entries.addAll(questionPage.entries) }

                // False only for a student whose membership has not expired; teachers and expired
                // students get true.
                var showAdvanced = true
                if (account.isStudent) {
                    val studentExtra = account.studentExtra!!
                    if (!studentExtra.isMemberExpired()) {
                        showAdvanced = false
                    }
                }

                // Request code 0 is shared with the suite dialog; onActivityResult tells them
                // apart by result code only, and the button stays hidden until
                // RESULT_SHOW_PREVIEW_BUTTON comes back.
                startActivityForResult<QuestionSuiteDialog>(0, "suiteId" to suiteId, "entries" to entries, "showExtra" to account.isTeacher, "showAdvanced" to showAdvanced)

                previewButton.visibility = View.GONE
            }
        }

        suiteButton.setOnClickListener {
            val page = presenter.pages[viewPager.currentItem]
            (page as? QuestionPage)?.let {
                val suiteId = it.question.suiteId

                // A question with no suite opens nothing and leaves the button visible.
                if (suiteId == null) return@let

                // Takes the last suite page registered for this suite id; the non-null assertion
                // below throws if none exists.
                val suitePage = presenter.suitePageRepo.pagesBySuiteId.findLast(suiteId)
                startActivityForResult<QuestionSuitePreviewDialog>(0, "suiteId" to suiteId, "entries" to suitePage!!.entries as Serializable)

                suiteButton.visibility = View.GONE
            }
        }
    }

    override fun setSpentTime(spentTime: Long?) {
        this.spentTime = spentTime
    }

    override fun onSpentTimeTick() {
        spentTime?.let {
            spentTimeTextView.text = DisplayFormat.formatDuration(it)
        }
    }

    /**
     * Subclasses may override; the order matters because setupViews and updateRemindView read the
     * fields assigned here, and menuButton must already exist or the assertion throws.
     */
    protected open fun loadExtras() {
        schoolbook = getIntentExtra<Textbook>("schoolbook")
        remindString = intent.getStringExtra("remindString")
        interpretation = getIntentExtra<PaperIndex>("interpretation")
        previewFragmentClass = getIntentExtra<Class<TestablePreviewFragment>>("previewFragmentClass")
        isTesting = intent.getBooleanExtra("testing", false)

        menuButton!!.setOnClickListener { submitCurrentPage() }

        setupViews()

        updateRemindView()
    }

    /**
     * Returns null when the extra is absent; since T is erased the cast is not checked here, so a
     * wrong type fails only where the value is used.
     */
    protected fun <T> getIntentExtra(name: String): T? = intent.getSerializableExtra(name) as? T

    /**
     * During an active test the remind layout is hidden and the spent-time layout is left as it
     * is; otherwise the spent-time layout is hidden and the remind text shows only when one was
     * set.
     */
    fun updateRemindView() {
        if (isTesting && !presenter.isPlaying) {
            remindStringLayout.visibility = View.GONE
            return
        }

        spentTimeLayout.visibility = View.GONE

        if (remindString != null) {
            remindStringLayout.visibility = View.VISIBLE
            finishedTextView.text = remindString
        } else {
            remindStringLayout.visibility = View.GONE
        }

    }

    /**
     * Dispatches on resultCode, not requestCode, since both dialogs are started with request code
     * 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Assumes the dialog returned an intent carrying "entryId".
            RESULT_ENTRY_SELECTED -> selectEntryById(data!!.extras.getLong("entryId"))
            RESULT_SHOW_SUITE_BUTTON -> suiteButton.visibility = View.VISIBLE
            RESULT_SHOW_PREVIEW_BUTTON -> previewButton.visibility = View.VISIBLE
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Goes to the first page whose entries contain the id; for example, with pages holding entries
     * [3,4] and [7], id 7 selects index 1 and id 9 returns false without moving.
     */
    fun selectEntryById(id: Long): Boolean {
        val pageIndex = presenter.pages.indexOfFirst { it.entries.find { it.id == id } != null }
        if (pageIndex >= 0) {
            viewPager.currentItem = pageIndex
            return true
        } else {
            return false
        }
    }

    private fun showPage(i: Int) {
        // On the summary index both floating buttons are hidden via setBusy(false) and
        // setVisible(false).
        if (isSummaryPage(i)) {
            // 当前页即是确认页
            headingTextView.text = "确认提交"
            setBusy(false)
            setVisible(false)
        } else {
            val page = presenter.pages[i]
            page.prepareView(this, presenter.suitePageRepo)

            // The heading comes from the section mapping keyed by the page's entryId and is blank
            // when there is no mapping.
            val pageInfo = presenter.sectionHeadingMapping[page.entryId]
            headingTextView.text = pageInfo?.contentHtml ?: ""
        }

        // Shown 1-based: index 0 displays "1".
        currentQuestionCountTextView.text = (i + 1).toString()
        pageCountTextView.text = pageCount.toString()

        // With 5 question pages and a summary page, pageCount is 6, so the next button shows on
        // indexes 0 to 4 and is hidden on index 5.
        menuButton!!.visibility = View.VISIBLE
        setMenuTitle("下一页")

        // 最后一页
        if (i >= pageCount - 1) {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * Exiting mid-test asks for confirmation first; reviewing or playing back exits at once.
     */
    override fun onBackPressed() {
        if (isTesting && !presenter.isPlaying) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle("是否确定要退出?")
            builder.setMessage("退出后答案将不会保存")
            builder.setPositiveButton("确定") { dialogInterface, i -> finish() }
            builder.setNegativeButton("取消") { dialogInterface, i -> }

            showBuilderDialog(builder)
        } else {
            finish()
        }
    }

    /**
     * Releases the player, stops the timer and clears saved video progress before the base
     * teardown.
     */
    override fun onDestroy() {
        presenter.player.release()
        stopSpentTimeTimer()
        JZVideoPlayer.clearSavedProgress(this, null)
        super.onDestroy()
    }

    override fun onPause() {
        presenter.player.pause()
        JZVideoPlayer.releaseAllVideos()
        super.onPause()
    }

    /**
     * Builds one stream that must finish before advancing: question pages replace the default "OK"
     * with their validation, and a Testable fragment adds a wait for its enabledStream.
     */
    fun submitCurrentPage() {
        if (isSubmitting) return

        isSubmitting = true

        val currentIndex = viewPager.currentItem
        val page = presenter.pages[currentIndex]

        var stream: Observable<String> = Observable.just("OK")
        (page as? QuestionPage)?.let {
            stream = it.validate(presenter, this)
        }

        // Gets the fragment already held by the adapter at the current position, so the check
        // applies to the page on screen.
        val testableFragment = viewPager.adapter?.instantiateItem(viewPager, currentIndex) as? Testable
        testableFragment?.let {
            stream = stream.flatMap { testableFragment.enabledStream() }.map { "" }
        }

        // doOnTerminate clears isSubmitting on both success and error; a stream that never
        // terminates leaves submits blocked.
        stream
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { isSubmitting = false }
                .subscribe({
                    // Each success moves one page forward but never beyond the last index; errors
                    // are shown through alertError.
                    if (currentIndex < pageCount - 1) {
                        viewPager.setCurrentItem(currentIndex + 1)
                    }
                }, { error -> alertError(error) })
    }

    fun loadEntries(entries: List<PaperEntry>) {
        // Hides any open dialog, then rebuilds presenter, pages and adapter from the new entries.
        dismissDialog()

        createPresenter(entries)

        pages = ArrayList<TestPage>(
                QuestionPageMerger(true).buildSections(entries).buildPages()
        )

        // Notifies the old adapter, if any, before the new one replaces it.
        viewPager.adapter?.notifyDataSetChanged()

        viewPager.adapter = PageAdapter(fragmentManager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) = showPage(position)

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // The summary index lies past the end of presenter.pages and has nothing to
                // validate.
                if (viewPager.currentItem > presenter.pages.size - 1) {
                    return
                }

                val page = presenter.pages[viewPager.currentItem]
                // While the pager settles on a question page, swiping is disabled until validation
                // emits; the empty error handler leaves it disabled when validation fails.
                if (page is QuestionPage && !isSubmitting) {
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        viewPager.setPagingEnabled(false)
                    }
                    page.validate(presenter, this@TestablePageActivity).subscribe({ viewPager.setPagingEnabled(true) }, {})
                }
            }

        })

        // Jumps to the "entryId" extra; -1 means none was passed and matches nothing unless an
        // entry has that id.
        val result = selectEntryById(intent.getLongExtra("entryId", -1))
        // Selecting the page already shown does not call onPageSelected, so index 0 is rendered
        // explicitly.
        if (!result || viewPager.currentItem == 0) {
            showPage(0)
        }
    }

    /**
     * Hook for subclasses to build a different presenter; the base version passes null for both
     * optional arguments.
     */
    open fun createPresenter(entries: List<PaperEntry>) {
        presenter = TestablePageFactory.createBasic(entries, null, null, this)
    }

    /**
     * For example, 4 pages during an active test give a count of 5; otherwise 4.
     */
    val pageCount: Int
        get() = if (hasSummaryPage) presenter.pages.size + 1 else presenter.pages.size

    /**
     * Only the last index can be the summary page, and only while hasSummaryPage holds.
     */
    fun isSummaryPage(position: Int): Boolean {
        return hasSummaryPage && position == pageCount - 1
    }

    // A trailing confirmation page is shown while a test is still being answered
    val hasSummaryPage: Boolean
        get() = isTesting && !presenter.isPlaying

    /**
     * Shows or hides the suite button.
     */
    override fun setBusy(busy: Boolean) {
        if (busy) {
            suiteButton.visibility = View.VISIBLE
        } else {
            suiteButton.visibility = View.GONE
        }
    }

    /**
     * Shows or hides the preview button.
     */
    override fun setVisible(visible: Boolean) {
        if (visible) {
            previewButton.visibility = View.VISIBLE
        } else {
            previewButton.visibility = View.GONE
        }
    }

    /**
     * Ignores its key and data and emits "OK" once.
     */
    override fun runScript(key: String, json: List<Map<String, Any?>>): Observable<String> {
        return Observable.just("OK")
    }

    fun enablePaging() {
        viewPager.setPagingEnabled(true)
    }

    fun disablePaging() {
        viewPager.setPagingEnabled(false)
    }

    /**
     * Empty hook, called from loadExtras after the extras are read.
     */
    open fun setupViews() {

    }

    /**
     * Does not refresh the screen; call updateRemindView afterwards.
     */
    fun setRemindString(value: String?) {
        remindString = value
    }

    /**
     * Maps each pager position to a type name with getPageType, then builds the fragment for that
     * name.
     */
    inner class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val pageType = getPageType(position)
            return createFragment(pageType, position)
        }

        private fun createFragment(type: String, position: Int): Fragment {
            val account = this@TestablePageActivity.account
            val isTeacher = account.isTeacher
            // True for non-students; a student can view only while membership has not expired.
            var canView = true
            if (account.isStudent) {
                val studentExtra = account.studentExtra!!
                canView = !studentExtra.isMemberExpired()
            }
            when (type) {
                "TestablePreviewFragment" -> return previewFragmentClass!!.newInstance().apply {
                    this.arguments = bundleOf(
                            "position" to position,
                            "schoolbook" to this@TestablePageActivity.schoolbook,
                            "userInputs" to presenter.answerMap as Serializable)
                }
                "QuestionPageFragment" -> return InputFragment.newInstance(position, presenter, viewPager, isTesting, canView, isTeacher)
                "TestPaperPageFragment" -> return AudioCell.newInstance(position, viewPager, presenter, isTesting, canView, isTeacher)
                "SuitePageFragment" -> return TestPaperPageFragment.FACTORY.newInstance(presenter, position)
                "SpeakablePageFragment" -> if (!isTesting && !presenter.answerMap.isEmpty()) {
                    // When reviewing rather than testing and answers already exist, this page gets
                    // the same fragment as the default case.
                    return AudioCell.newInstance(position, viewPager, presenter, isTesting, canView, isTeacher)
                } else {
                    return TestableController.create(position, this@TestablePageActivity, canView, isTeacher)
                }
                else -> {
                    return AudioCell.newInstance(position, viewPager, presenter, isTesting, canView, isTeacher)
                }
            }

        }

        /**
         * The summary check comes first, and the when takes the first matching type, so a page
         * matching several types gets the earlier name.
         */
        fun getPageType(i: Int): String {
            if (isSummaryPage(i)) {
                return "TestablePreviewFragment"
            }

            val page = presenter.pages[i]
            return when (page) {
                is SingleEntryItem -> "QuestionPageFragment"
                is EntryView -> "QuestionPageFragment"
                is SuitePage -> "SuitePageFragment"
                is QuestionEntryState, is ReviewPage -> "SpeakablePageFragment"
                else -> "TestPaperPageFragment"
            }
        }

        /**
         * Includes the trailing summary page when one exists.
         */
        override fun getCount(): Int = pageCount
    }

    /**
     * Result codes returned by the suite dialogs and compared against resultCode in
     * onActivityResult.
     */
    companion object {
        private val RESULT_ENTRY_SELECTED = 1
        val RESULT_SHOW_SUITE_BUTTON = 102
        val RESULT_SHOW_PREVIEW_BUTTON = 103
    }
}
