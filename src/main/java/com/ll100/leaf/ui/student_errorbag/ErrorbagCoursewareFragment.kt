/*
 * Lists the courses of one textbook that have coursewares with error-bag stats, in a
 * pull-to-refresh list. A load starts when setSchoolbook is called with an account already set and
 * the view initialized, or when the user pulls down. onRefresh issues one stats request, and
 * showCoursewares builds a new adapter from the result. Tapping a courseware opens
 * RecordPageActivity unless the account's membership has expired.
 */
package com.ll100.leaf.ui.student_errorbag

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@Version(R.layout.fragment_errorbag_textbook)
class ErrorbagCoursewareFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Required by onRefresh; without it an alert is shown instead of a request.
   */
  private var schoolbook: Textbook? = null
  private var account: Account? = null

  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)

  /**
   * No refresh is started here, so a schoolbook set before the view exists loads only after a
   * pull-down or another setSchoolbook call.
   */
  override fun onViewReady() {
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)
  }

  override fun onRefresh() {
    if (schoolbook == null) {
      swipeRefreshLayout.isRefreshing = false
      userBaseActivity.showAlertObservable("教科书数据为空，请检查您的网络!").subscribe(Consumer { EventBus.getDefault().post(RefreshEvent()) }, Consumer { })
      return
    }

    // The request's multipart builder carries the textbook; the success path clears the spinner in
    // showCoursewares, the error path in the handler below.
    userBaseActivity.executeRequest(ErrorbagStatByTextbooksRequest().apply { buildMultipartBuilder().schoolbook(this@ErrorbagCoursewareFragment.schoolbook!!) })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { showCoursewares(it) }, Consumer {
        swipeRefreshLayout.isRefreshing = false
        userBaseActivity.alertError(it)
      })
  }

  private fun showCoursewares(courses: List<Course2>) {
    userBaseActivity.runOnUiThread {
      swipeRefreshLayout.isRefreshing = false
      // Courses with no coursewares are dropped, so a result made only of empty courses shows the
      // empty view.
      val coursesWithCoursewares = courses.filter { it.coursewares.isNotEmpty() }
      val adapter = ErrorbagStatGroupAdapter({ openCoursewarePage(it) }, coursesWithCoursewares, userBaseActivity)
      if (coursesWithCoursewares.isEmpty()) {
        // Inflated against the list's parent for layout params but not attached; the empty view is
        // set before the adapter is assigned to the list.
        val view = userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
        adapter.setEmptyView(view)
      }
      recyclerView.adapter = adapter
    }
  }

  /**
   * Expired members get an alert instead of navigation; otherwise the courseware, its id, its
   * error count and its page cache key are passed as extras under the coursewareId key.
   */
  private fun openCoursewarePage(courseware: Courseware2) {
    if (account!!.studentExtra!!.isMemberExpired()) {
      userBaseActivity.showAlert("会员已过期, 请续费会员!")
      return
    }

    userBaseActivity.startActivity(intentFor<RecordPageActivity>(
      "schoolbook" to schoolbook,
      "heading" to courseware,
      "coursewareId" to courseware.id,
      "errorCount" to courseware.errorbagQuestionsCount,
      "pageCachedKey" to courseware.pageCachedKey()
    ))
  }

  /**
   * Triggers a refresh immediately if the account was set first and the view is ready.
   */
  fun setSchoolbook(schoolbook: Textbook) {
    this.schoolbook = schoolbook
    refreshIfReady()
  }

  fun setAccount(account: Account) {
    this.account = account
  }

  /**
   * Needs both an account and an initialized view; post queues the spinner and the load on the
   * view's UI thread.
   */
  private fun refreshIfReady() {
    if (account == null) return
    if (!isViewInitialized()) return
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }
}
