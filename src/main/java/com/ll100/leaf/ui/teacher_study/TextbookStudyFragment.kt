/*
 * Lists the coursewares of one schoolbook and textbook, marks which of them have homework
 * published for a class, and opens a courseware's study screen when it is tapped. onViewReady
 * reads the arguments, adds a list header and starts the first load. onRefresh runs two requests,
 * combines them with zip and stores both lists in fields. refreshList then builds the adapter from
 * those fields and pushes the counts to the hosting container. The scroll listener allows
 * pull-to-refresh only while the list is at its very top.
 */
package com.ll100.leaf.ui.teacher_study

import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.widget.AbsListView
import android.widget.ListView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.TextbookCourseware
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.activity_study_textbooks_list)
class TextbookStudyFragment : CoursewareLauncher(), SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    lateinit var clazz: Clazz
    lateinit var parentActivity: TextbookContainerActivity

    val studyTextbooksList: ListView by bindView(R.id.study_textbooks_list_recycle)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

    /**
     * Replaced as a whole on each refresh; the click handler indexes into it, and the indexes line
     * up because the adapter is built from this same list.
     */
    var coursewares = ArrayList<Courseware>()
    var publishedHomeworks = ArrayList<TextbookCourseware>()

    override fun onViewReady() {
        super.onViewReady()

        schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
        textbook = arguments.getSerializable("textbook") as Textbook
        clazz = arguments.getSerializable("clazz") as Clazz
        (activity as? TextbookContainerActivity)?.let { parentActivity = it }
        studyTextbooksList.addHeaderView(LayoutInflater.from(userBaseActivity).inflate(R.layout.list_header_layout, null))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing does not notify the listener, so after showing the spinner the
        // first load calls onRefresh itself; posting defers both until the view's queued work has
        // run.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })

        studyTextbooksList.setOnScrollListener(this)
        studyTextbooksList.setOnItemClickListener { adapterView, view, position, id ->
            // the list header takes position 0
            val index = position - 1
            if (index < 0) {
                return@setOnItemClickListener
            }
            // With the header at 0, a tap on position 3 opens coursewares[2].
            val courseware = coursewares[index]
            openStudy(this.textbook, courseware, schoolbook, null)
        }
    }

    override fun onRefresh() {
        // zip emits only after both requests have emitted. The function writes both results into
        // the fields, and the returned "OK" only signals that they are ready. If either request
        // fails, the error consumer runs and the previous lists stay.
        Observable.zip(fetchCoursewares(), fetchPublishedHomeworks(), object : BiFunction<ArrayList<Courseware>, ArrayList<TextbookCourseware>, Any> {
            override fun apply(coursewares: ArrayList<Courseware>, publishedHomeworks: ArrayList<TextbookCourseware>): String {
                this@TextbookStudyFragment.coursewares = coursewares
                this@TextbookStudyFragment.publishedHomeworks = publishedHomeworks
                return "OK"
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(object : Action {
            override fun run() {
                swipeRefreshLayout.isRefreshing = false
            }
        }).subscribe(object : Consumer<Any> {
            override fun accept(o: Any) {
                refreshList()
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                userBaseActivity.alertError(throwable)
            }
        })
    }

    fun refreshList() {
        // Homeworks whose courseware is not in the current list are dropped, and the rest are
        // grouped by courseware id. For example, three homeworks spread over two listed
        // coursewares give a map of size 2.
        val coursewareHomeworks = publishedHomeworks
                .filter { coursewares.contains(it.courseware) }
                .groupBy { it.courseware.id }

        val adapter = SummaryListView(coursewares, coursewareHomeworks)
        studyTextbooksList.adapter = adapter

        // parentActivity is set by newInstance and again from the hosting activity in onViewReady,
        // so it is available after the fragment is recreated.
        parentActivity.getStudyCountView().setPublishedCount(coursewareHomeworks.size)
        parentActivity.getStudyCountView().setCoursewareCount(coursewares.size)
    }

    private fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        // also configures the request's multipart builder and then hands the request itself to
        // executeRequest.
        return userBaseActivity.executeRequest(SchoolbookCoursewaresRequest().also {
            it.buildMultipartBuilder()
                    .withSchoolbook(this.schoolbook)
                    .withTextbook(this.textbook)
        })
    }

    private fun fetchPublishedHomeworks(): Observable<ArrayList<TextbookCourseware>> {
        return userBaseActivity.executeRequest(HomeworkListRequest().also {
            it.buildMultipartBuilder()
                    .setClazz(this.clazz)
                    .setTextbook(this.textbook)
                    .setLatest(true)
        })
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        var enable = false
        // If the first child's top is at -10, the list is partly scrolled and refresh is disabled;
        // an empty list keeps refresh enabled so the user can still reload.
        if (studyTextbooksList.childCount > 0) {
            // check if the first item of the list is visible
            val firstItemVisible = studyTextbooksList.firstVisiblePosition == 0
            // check if the top of the first item is visible
            val topOfFirstItemVisible = studyTextbooksList.getChildAt(0).top == 0
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible
        } else if (studyTextbooksList.childCount == 0) {
            enable = true
        }
        swipeRefreshLayout.isEnabled = enable
    }

    /**
     * Left empty; only onScroll drives the refresh state.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    companion object {
        fun newInstance(schoolbook: Schoolbook, textbook: Textbook, clazz: Clazz, textbookContainerActivity: TextbookContainerActivity): TextbookStudyFragment {
            return TextbookStudyFragment().also {
                // parentActivity is a plain field, not one of the arguments, so it is not kept in
                // the bundle that survives recreation.
                it.parentActivity = textbookContainerActivity
                it.arguments = bundleOf(
                        "schoolbook" to schoolbook,
                        "textbook" to textbook,
                        "clazz" to clazz
                )
            }
        }
    }
}
