/*
 * Lists a textbook's coursewares together with the student's latest answer sheets, and opens a
 * courseware when its row is tapped. onViewReady reads the schoolbook and textbook from the
 * arguments, adds a header row and starts a first refresh. onRefresh fetches both lists in
 * parallel and stores them, and showList then builds an id-keyed submission map, the adapter and
 * the parent's count indicators. The click handler reads coursewares and answerSheetMap as the
 * last successful refresh left them, while the scroll callback decides when pull-to-refresh is
 * allowed.
 */
package com.ll100.leaf.ui.student_study

import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.ListView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AnswerSheetList
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.activity_study_textbooks_list)
class StudyTextbooksFragment : CoursewareLauncherFragment(), SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    val studyTextbooksList: ListView by bindView(R.id.study_textbooks_list_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

    lateinit var schoolbook: Textbook
    lateinit var textbook: Course2
    lateinit var parentActivity: TextbookByUnitContainerActivity

    /**
     * Replaced as a whole on each refresh; row i of the list maps to coursewares[i - 1] because of
     * the header.
     */
    var coursewares: ArrayList<Courseware2> = ArrayList()
    /**
     * Keyed by test paper id but looked up with courseware.id, so a courseware with no submission
     * yields null.
     */
    private var answerSheetMap: Map<Long, PaperSubmission> = HashMap()

    companion object {
        fun newInstance(schoolbook: Textbook, textbook: Course2, textbookByUnitContainerActivity: TextbookByUnitContainerActivity): StudyTextbooksFragment {
            return StudyTextbooksFragment().apply {
                // parentActivity is not stored in the arguments bundle; onViewReady takes it from
                // the host activity when the system recreates the fragment.
                parentActivity = textbookByUnitContainerActivity
                arguments = bundleOf("schoolbook" to schoolbook, "textbook" to textbook)
            }
        }
    }

    override fun onViewReady() {
        super.onViewReady()

        // These casts only succeed for values placed under these keys, as newInstance does.
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
        textbook = arguments.getSerializable("textbook") as Course2
        (activity as? TextbookByUnitContainerActivity)?.let { parentActivity = it }

        // Added before showList assigns any adapter, which older ListView versions require.
        studyTextbooksList.addHeaderView(LayoutInflater.from(userBaseActivity).inflate(R.layout.list_header_layout, null))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner shows after layout; onRefresh is called directly because setting
        // isRefreshing does not notify the listener.
        swipeRefreshLayout.post({
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })

        studyTextbooksList.setOnScrollListener(this)
        studyTextbooksList.setOnItemClickListener { adapterView, view, i, l ->
            // position 0 is the list header
            val index = i - 1
            if (index < 0) return@setOnItemClickListener

            // Example: tapping position 3 gives index 2, the third courseware.
            val courseware = coursewares[index]
            val answerSheet = answerSheetMap[courseware.id]
            startCourseware(courseware, schoolbook, null, answerSheet)
        }
    }

    override fun onRefresh() {
        // zip emits only once both requests succeed; if either fails, alertError runs and the
        // earlier lists stay in place. doOnTerminate clears the spinner in both cases, and the
        // "OK" value is ignored.
        Observable.zip(requestAnswerSheets(), requestCoursewares(), BiFunction<ArrayList<PaperSubmission>, ArrayList<Courseware2>, Any> { answerSheets, coursewares ->
            this.answerSheets = answerSheets
            this.coursewares = coursewares
            return@BiFunction "OK"
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate({ swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer {
                    showList()
                }, Consumer {
                    userBaseActivity.alertError(it)
                })
    }

    fun showList() {
        // If two submissions share a testPaperId, associateBy keeps the later one.
        answerSheetMap = answerSheets.associateBy({ it.testPaperId }, { it })
        studyTextbooksList.adapter = TextbookListAdapter(coursewares, answerSheetMap)
        // This counts distinct test papers, not raw submissions.
        parentActivity.countIndicator().setAnswerSheetCount(answerSheetMap.size)
        parentActivity.countIndicator().setCoursewareCount(coursewares.size)
    }

    private fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val coursewaresRequest = SchoolbookCoursewaresRequest()
        // The request is configured in place before executeRequest sends it.
        coursewaresRequest.buildMultipartBuilder().withSchoolbook(schoolbook).withTextbook(textbook)
        val singleApi = userBaseActivity.executeRequest(coursewaresRequest)
        return singleApi
    }

    private fun requestAnswerSheets(): Observable<ArrayList<PaperSubmission>> {
        val request = AnswerSheetList()
        // Unlike the courseware request, this one also sets withLatest(true).
        request.buildMultipartBuilder().withSchoolbook(schoolbook).withLatest(true).withTextbook(textbook)
        val single = userBaseActivity.executeRequest(request)
        return single
    }

    // pull-to-refresh is only enabled while the list is scrolled to the very top
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Example: with the header fully shown, firstVisiblePosition is 0 and top is 0, so refresh
        // is enabled; after scrolling a few pixels, top goes negative and refresh is disabled.
        val enabled = if (studyTextbooksList.childCount > 0) {
            val firstVisibleRowAvailable = studyTextbooksList.firstVisiblePosition == 0
            val firstViewRowAtTop = studyTextbooksList.getChildAt(0).top == 0
            firstVisibleRowAvailable && firstViewRowAtTop
        } else {
            // This branch always yields true, so an empty list keeps refresh enabled.
            studyTextbooksList.childCount == 0
        }
        swipeRefreshLayout.isEnabled = enabled
    }

    /**
     * Empty body, needed only to satisfy the OnScrollListener interface.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }
}
