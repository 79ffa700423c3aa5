/*
 * Shows a paged, pull-to-refresh list of workathons filtered by the argument given to
 * `newInstance`. `onViewReady` builds the adapter and schedules a first refresh. A refresh
 * replaces the list with the first page, and each load-more appends the page before the last
 * loaded row id. Each load first disposes the previous subscription, so only the latest request
 * can change the list. The two EventBus events and the swipe gesture all restart the same refresh
 * path.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.WorkathonList
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import java.util.ArrayList

@Version(R.layout.fragment_homework_list)
class WorkathonListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.homework_swipe_refresh_layout)

    /**
     * This list is handed to the adapter, which also removes deleted workathons from it; later
     * load-more requests read its last element as their cursor.
     */
    private var workathons = ArrayList<Workathon>()
    lateinit var workathonRecycleAdapter: WorkathonAdapter
    private var disposable: Disposable? = null
    private var filter: String? = null

    override fun onFirstViewCreated() {
        ActivityInjector.inject(this)

        // Reads the value `newInstance` stored under "filter"; it stays null when no filter was
        // given and is passed on to `expandEndpoint`.
        filter = arguments.getString("filter")
    }

    override fun onViewReady() {
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // `startRefreshing` posts its work, so `onRefresh` runs only after this method has
        // assigned `workathonRecycleAdapter`; calling it directly here would touch the lateinit
        // adapter too early.
        startRefreshing()
        swipeRefreshLayout.setOnRefreshListener(this)

        workathonRecycleAdapter = WorkathonAdapter(workathons, { workathon, homework -> openHomework(workathon, homework) }, userBaseActivity)
        workathonRecycleAdapter.setLoadMoreView(LoadMoreView())
        workathonRecycleAdapter.setOnLoadMoreListener(this, recyclerView)

        recyclerView.adapter = workathonRecycleAdapter
    }

    private fun startRefreshing() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun loadWorkathons() {
        // Disposing a pending load-more keeps a late page from being appended onto the freshly
        // replaced list.
        disposeRequest()
        // Load-more is disabled while the first page loads, so reaching the bottom cannot start a
        // page request mid-refresh.
        workathonRecycleAdapter.setEnableLoadMore(false)
        disposable = userBaseActivity.executeRequest(buildRequest(null)).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    workathons.clear()
                    // The list is replaced before `showEmptyView` runs, so the empty check sees
                    // the new contents.
                    workathons.addAll(items)
                    workathonRecycleAdapter.setEnableLoadMore(true)
                    finishLoading(true)
                    updateList(true, items)
                    showEmptyView()
                }, { e: Throwable ->
                    swipeRefreshLayout.isRefreshing = false
                    workathonRecycleAdapter.setEnableLoadMore(true)
                    userBaseActivity.alertError(e)
                })
    }

    private fun loadMoreWorkathons() {
        disposeRequest()
        disposable = userBaseActivity.executeRequest(buildRequest {
            // The cursor is the `rowId` of the last workathon already loaded.
            it.withBeforeRowId(workathons.lastOrNull()?.rowId)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ items ->
            workathons.addAll(items)
            updateList(false, items)
        }, { e: Throwable ->
            workathonRecycleAdapter.loadMoreFail()
            userBaseActivity.alertError(e)
        })
    }

    private fun updateList(refresh: Boolean, items: ArrayList<Workathon>?) {
        // A null page counts as zero items.
        val size = items?.size ?: 0

        if (refresh) {
            workathonRecycleAdapter.setNewData(items)
        } else {
            if (size > 0) {
                workathonRecycleAdapter.addData(items!!)
            }
        }

        // A page shorter than `HomeworkListFragment.PAGE_SIZE` is taken as the last one;
        // `loadMoreEnd` stops further requests, and `refresh` is passed as its argument.
        if (size < HomeworkListFragment.PAGE_SIZE) {
            workathonRecycleAdapter.loadMoreEnd(refresh)
        } else {
            workathonRecycleAdapter.loadMoreComplete()
        }
    }

    fun showEmptyView() {
        // The empty view is only attached when the refreshed list has no workathons.
        if (workathons.isEmpty()) {
            val emptyView = userBaseActivity.layoutInflater.inflate(R.layout.workathon_empty_view, recyclerView.parent as ViewGroup, false)
            workathonRecycleAdapter.emptyView = emptyView
        }
    }

    private fun finishLoading(enableLoadMore: Boolean) {
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            workathonRecycleAdapter.setEnableLoadMore(enableLoadMore)
            workathonRecycleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A refresh passes a null block; a load-more uses the block to add its row-id cursor on top of
     * the filter and page limit.
     */
    private fun buildRequest(block: ((WorkathonList) -> Unit)?): WorkathonList {
        return WorkathonList().apply {
            buildMultipartBuilder()
                    .expandEndpoint(filter)
                    .withLimit(PAGE_SIZE)
            block?.invoke(this)
        }
    }

    private fun disposeRequest() {
        // Only a subscription that is still live is disposed; a null or finished one is left
        // alone.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onRefresh() {
        loadWorkathons()
    }

    override fun onLoadMoreRequested() {
        loadMoreWorkathons()
    }

    override fun onDestroy() {
        // Unregistering keeps EventBus from delivering refresh events to a destroyed fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkUiMarker) {
        startRefreshing()
    }

    @Subscribe
    fun onEventMainThread(workathonPublished: WorkathonPublishedEvent) {
        startRefreshing()
    }

    companion object {
        /**
         * Page limit sent with every list request.
         */
        private val PAGE_SIZE = 10

        fun newInstance(filter: String?): WorkathonListFragment {
            val fragment = WorkathonListFragment()
            val args = Bundle().apply {
                putSerializable("filter", filter)
            }
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Given to the adapter as its child-click callback, this opens the chosen homework together
     * with its workathon.
     */
    fun openHomework(workathon: Workathon, homework: TextbookCourseware) {
        startActivity(activity.intentFor<HomeworkMainActivity>(
                "workathon" to workathon,
                "homework" to homework
        ))
    }
}
