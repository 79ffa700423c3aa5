/*
 * Shows a student's error-bag question categories for one textbook, grouped with their error
 * counts, in a pull-to-refresh list. setSchoolbook and onViewReady both call refreshIfReady, which
 * starts onRefresh only once an account is set and the view exists. onRefresh requests all
 * categories and their error stats in parallel, merges them into categoryGroups, and hands the
 * groups to a new adapter. Tapping a category opens RecordPageActivity unless the account's
 * membership has expired.
 */
package com.ll100.leaf.ui.student_errorbag

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ErrorbagCategoryStatRequest
import com.ll100.leaf.client.QuestionCategoriesRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@Version(R.layout.fragment_errorbag_textbook)
class ErrorbagCategoryFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Must be set through setAccount before refreshIfReady will refresh, and before any category is
   * tapped, since openRecordPage dereferences it with !!.
   */
  private var account: Account? = null

  /**
   * Null until setSchoolbook is called; onRefresh refuses to load without it, and both fetch
   * methods assert it is non-null.
   */
  private var schoolbook: Textbook? = null

  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)

  /**
   * Cleared and refilled by the zip combiner on every refresh, then passed by reference to the new
   * adapter.
   */
  val categoryGroups = ArrayList<CategoryGroup>()

  /**
   * The initial refresh here goes ahead only if setAccount was already called; otherwise loading
   * waits for setSchoolbook.
   */
  override fun onViewReady() {
    refreshIfReady()
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)
  }

  override fun onRefresh() {
    if (schoolbook == null) {
      swipeRefreshLayout.isRefreshing = false
      // When the alert emits, a RefreshEvent is posted on the default EventBus; errors from the
      // alert are ignored.
      userBaseActivity.showAlertObservable("教科书数据为空，请检查您的网络!").subscribe(Consumer { EventBus.getDefault().post(RefreshEvent()) }, Consumer { })
      return
    }

    // zip waits for both requests, so the list is rebuilt only when categories and stats have both
    // arrived, and either failure goes to alertError. The combiner returns an empty string only to
    // signal completion, and doAfterTerminate stops the spinner on success or error.
    Observable.zip(
      fetchCategories(),
      fetchStatCategories(),
      BiFunction { categories: List<QuestionCategory>, statCategories: List<QuestionCategory> ->
        categoryGroups.clear()
        // Group the categories that have stats by their group, copying the error counts over
        val groupedCategoriesMap = HashMap<String, ArrayList<QuestionCategory>>()
        // Only categories with a stats entry of the same id survive; e.g. categories A and B in
        // group g1 and C in g2, with stats for A and C, give groups g1:[A] and g2:[C].
        for (item in categories.filter { category -> statCategories.any { it.id == category.id } }) {
          groupedCategoriesMap[item.group] = groupedCategoriesMap[item.group] ?: arrayListOf()
          // first cannot throw here because the filter above kept only ids present in
          // statCategories.
          item.errorbagQuestionsCount = statCategories.first { it.id == item.id }.errorbagQuestionsCount
          groupedCategoriesMap[item.group]!!.add(item)
        }
        // Groups are added in HashMap iteration order, not in the order the server returned them.
        for (entry in groupedCategoriesMap.entries) {
          categoryGroups.add(CategoryGroup(entry.key, entry.value))
        }
        ""
      })
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
      .subscribe(Consumer { showCategoryGroups(categoryGroups) }, Consumer { userBaseActivity.alertError(it) })
  }

  private fun fetchCategories(): Observable<List<QuestionCategory>> {
    return userBaseActivity.executeRequest(QuestionCategoriesRequest().apply {
      buildMultipartBuilder().setSchoolbook(this@ErrorbagCategoryFragment.schoolbook!!)
    })
  }

  private fun fetchStatCategories(): Observable<List<QuestionCategory>> {
    return userBaseActivity.executeRequest(ErrorbagCategoryStatRequest().apply {
      buildMultipartBuilder().setSchoolbook(this@ErrorbagCategoryFragment.schoolbook!!)
    })
  }

  /**
   * A new adapter is built on each call; with no groups, an empty-view layout is inflated against
   * the list's parent for its layout params but not attached to it.
   */
  private fun showCategoryGroups(groups: ArrayList<CategoryGroup>) {
    userBaseActivity.runOnUiThread {
      val adapter = QuestionCategoryGroupAdapter(groups, { category: QuestionCategory -> openRecordPage(category) }, userBaseActivity)
      recyclerView.adapter = adapter
      if (groups.isEmpty()) {
        val view = userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
        adapter.setEmptyView(view)
      }
      swipeRefreshLayout.isRefreshing = false
    }
  }

  /**
   * Expired members get an alert instead of navigation; otherwise the category, its id, its error
   * count and its page cache key go to RecordPageActivity as extras under the categoryId key.
   */
  private fun openRecordPage(category: QuestionCategory) {
    if (account!!.studentExtra!!.isMemberExpired()) {
      userBaseActivity.showAlert("会员已过期, 请续费会员!")
      return
    }

    userBaseActivity.startActivity(userBaseActivity.intentFor<RecordPageActivity>(
      "schoolbook" to schoolbook,
      "heading" to category,
      "categoryId" to category.id,
      "errorCount" to category.errorbagQuestionsCount,
      "pageCachedKey" to category.pageCachedKey()
    ))
  }

  fun setAccount(account: Account) {
    this.account = account
  }

  /**
   * Setting the textbook triggers a refresh at once when the account and view are already ready.
   */
  fun setSchoolbook(schoolbook: Textbook) {
    this.schoolbook = schoolbook
    refreshIfReady()
  }

  /**
   * Both checks must pass; post queues the spinner and the load on the view's UI thread instead of
   * running them inline.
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
