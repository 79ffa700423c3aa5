/*
 * Shows one filtered, paged list of a student's homework participations and opens the homework a
 * card picks. A refresh, started on view-ready or by pull-to-refresh, replaces the list, and
 * reaching the end fetches the next page, keyed by the last row's rowId. The fragment's own list
 * and the adapter's data are kept in step by hand. Each load disposes the previous request, so
 * only one runs at a time. Homework paper events update the matching participation in place.
 */
package com.ll100.leaf.ui.student_homework

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import kotterknife.bindView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.WorkathonerList
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.teacher_homework.RepeatTextActivity
import com.ll100.leaf.ui.teacher_homework.SpeechTextActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_homework_list)
class HomeworkListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Passed to expandEndpoint on every request, so it must be read from arguments before the
     * first load.
     */
    lateinit var filter: String
    /**
     * Holds the request in flight, so the next load can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Starts as the adapter's data, but after a refresh the adapter holds the response list
     * instead; both lists are then appended to separately.
     */
    val workathoners = mutableListOf<WorkathonParticipation>()
    lateinit var workathonerRecycleAdapter: WorkathonCardAdapter

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)

    companion object {
        // Serves both as the request limit and as the threshold for deciding whether more pages
        // exist.
        val PAGE_SIZE = 10
        fun newInstance(filter: String): HomeworkListFragment {
            val fragment = HomeworkListFragment()
            fragment.arguments = bundleOf(
                    "filter" to filter
            )
            return fragment
        }
    }

    override fun onFirstViewCreated() {
        ActivityInjector.inject(this)
        filter = arguments.getString("filter")
    }

    override fun onViewReady() {
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Posting delays the spinner and first load until after onViewReady returns, so the
        // lateinit adapter assigned below is set by the time loadWorkathoners uses it.
        swipeRefreshLayout.post{
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        swipeRefreshLayout.setOnRefreshListener(this)

        workathonerRecycleAdapter = WorkathonCardAdapter(workathoners, this::openHomework, activity)
        workathonerRecycleAdapter.setLoadMoreView(LoadMoreView())
        workathonerRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
        recyclerView.adapter = workathonerRecycleAdapter
    }

    private fun loadWorkathoners() {
        cancelRequest()

        // Load-more stays off while a refresh runs, so a page request cannot overlap the reload;
        // both callbacks turn it back on.
        workathonerRecycleAdapter.setEnableLoadMore(false)

        // No builder means no rowId cursor, so the first page is fetched.
        val request = buildRequest(null)

        disposable = userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ArrayList<WorkathonParticipation>> {
                    override fun accept(workathoners: ArrayList<WorkathonParticipation>) {
                        // Clearing before adding makes a refresh replace the rows rather than
                        // append to them.
                        this@HomeworkListFragment.workathoners.clear()
                        this@HomeworkListFragment.workathoners.addAll(workathoners)

                        workathonerRecycleAdapter.setEnableLoadMore(true)
                        updateRefreshState(true)
                        populateList(refresh = true, workathoners = workathoners)
                        showEmptyView()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(error: Throwable) {
                        swipeRefreshLayout.isRefreshing = false
                        workathonerRecycleAdapter.setEnableLoadMore(true)
                        userBaseActivity.alertError(error)
                    }
                })
    }

    fun showEmptyView(){
        if(workathoners.isEmpty()) {
            // Inflated against the list's parent for layout params but not attached; the adapter
            // shows it only while it has no rows.
            val footer = userBaseActivity.layoutInflater.inflate(R.layout.homework_empty_view, recyclerView.parent as ViewGroup, false)
            workathonerRecycleAdapter.setEmptyView(footer)
        }
    }

    private fun updateRefreshState(isEnableLoadMore: Boolean) {
        // Stops the spinner and applies the load-more flag on the UI thread, then redraws.
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            workathonerRecycleAdapter.setEnableLoadMore(isEnableLoadMore)
            workathonerRecycleAdapter.notifyDataSetChanged()
        }
    }

    private fun loadMore() {
        cancelRequest()

        // Asks for rows before the last loaded one. With an empty list the cursor is null, which
        // is the same request a refresh makes.
        val builder: (WorkathonerList) -> Unit = {
            it.withBeforeRowId(workathoners.lastOrNull()?.rowId)
        }
        val request = buildRequest(builder)
        disposable = userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ArrayList<WorkathonParticipation>> {
                    // New rows go to both the fragment's list and the adapter, so later cursors
                    // and event lookups see them.
                    override fun accept(discussions: ArrayList<WorkathonParticipation>) {
                        workathoners.addAll(discussions)
                        populateList(refresh = false, workathoners = discussions)
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(error: Throwable) {
                        // Marks the footer as failed so the user can trigger the page again.
                        workathonerRecycleAdapter.loadMoreFail()
                        userBaseActivity.alertError(error)
                    }
                })
    }

    private fun cancelRequest() {
        // Does nothing when no request was made or the last one already finished.
        disposable?.takeIf { !it.isDisposed }?.dispose()
    }

    private fun buildRequest(builder: ((WorkathonerList) -> Unit)?): WorkathonerList {
        val request = WorkathonerList()
        // Every request gets the filter and a page size of PAGE_SIZE; the optional builder then
        // adds the cursor.
        request.buildMultipartBuilder().expandEndpoint(filter).withLimit(PAGE_SIZE)
        builder?.invoke(request)
        return request
    }

    override fun onRefresh() {
        loadWorkathoners()
    }

    override fun onLoadMoreRequested() {
        loadMore()
    }

    private fun populateList(refresh: Boolean, workathoners: List<WorkathonParticipation>?) {
        val count = workathoners?.size ?: 0

        if (refresh) {
            // Replaces the adapter's data with this page even when it is empty.
            workathonerRecycleAdapter.setNewData(workathoners)
        } else if (count > 0) {
            // An empty follow-up page adds nothing but still reaches the end check below.
            workathonerRecycleAdapter.addData(workathoners!! as Collection<WorkathonParticipation>)
        }

        // A page shorter than PAGE_SIZE means there is nothing more to load
        if (count < PAGE_SIZE) {
            workathonerRecycleAdapter.loadMoreEnd(refresh)
        } else {
            workathonerRecycleAdapter.loadMoreComplete()
        }
    }

    /**
     * The first matching courseware flag picks the screen, and every screen gets the same four
     * extras. The paper is looked up by the homework's id and may be absent. Unknown types only
     * show an alert.
     */
    fun openHomework(workathoner: WorkathonParticipation, homework: TextbookCourseware) {

        if (homework.courseware.isTestPaper) {
            startActivity(activity.intentFor<TestPaperActivity>(
                            "workathonerId" to workathoner.id,
                            "workathon" to workathoner.workathon,
                            "homework" to homework,
                            "homeworkPaper" to workathoner.findHomeworkPaper(homework.id)
                    ))
        } else if (homework.courseware.isListenText){
            startActivity(activity.intentFor<ListenTextActivity>(
                            "workathonerId" to workathoner.id,
                            "workathon" to workathoner.workathon,
                            "homework" to homework,
                            "homeworkPaper" to workathoner.findHomeworkPaper(homework.id)
                    ))
        } else if (homework.courseware.isReference){
            startActivity(activity.intentFor<ReferenceActivity>(
                            "workathonerId" to workathoner.id,
                            "workathon" to workathoner.workathon,
                            "homework" to homework,
                            "homeworkPaper" to workathoner.findHomeworkPaper(homework.id)
                    ))
        } else if(homework.courseware.isRepeatText){
            startActivity(activity.intentFor<RepeatTextActivity>(
                            "workathonerId" to workathoner.id,
                            "workathon" to workathoner.workathon,
                            "homework" to homework,
                            "homeworkPaper" to workathoner.findHomeworkPaper(homework.id)
                    ))
        } else if(homework.courseware.isSpeechText){
            startActivity(activity.intentFor<SpeechTextActivity>(
                            "workathonerId" to workathoner.id,
                            "workathon" to workathoner.workathon,
                            "homework" to homework,
                            "homeworkPaper" to workathoner.findHomeworkPaper(homework.id)
                    ))
        }else {
            userBaseActivity.showAlert("暂不支持此类型作业!")
        }

    }

    /**
     * Finds the first participation holding this homework and stores the new paper on it. If none
     * matches, the list is only redrawn.
     */
    @Subscribe
    fun onEventMainThread(homeworkPaper: HomeworkPaper) {
        workathoners.firstOrNull { it.hasHomework(homeworkPaper.homeworkId) }?.updateHomeworkPaper(homeworkPaper)
        workathonerRecycleAdapter.notifyDataSetChanged()
    }

    override fun onDetach() {
        // Unregistering before detaching stops paper events from reaching a fragment whose views
        // are gone.
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }
}
