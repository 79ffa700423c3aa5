/*
 * Shows a textbook's error-bag statistics grouped by unit, and opens RecordPageActivity for a
 * tapped unit. The host must call setAccount before setSchoolbook, because only setSchoolbook
 * starts a load, and only when the account is set and the view exists. onRefresh sends
 * ErrorbagStatByUnitModulesRequest for the stored schoolbook and passes the result to
 * showErrorbagList, which builds a fresh adapter. Without a schoolbook it shows an alert and then
 * posts a RefreshEvent on EventBus.
 */
package com.ll100.leaf.ui.student_errorbag

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import kotterknife.bindView
import org.jetbrains.anko.startActivity

@Version(R.layout.fragment_errorbag_textbook)
class ErrorbagTextbookFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)

    /**
     * Stays null until setSchoolbook runs; onRefresh treats null as missing data rather than
     * failing.
     */
    private var schoolbook: Textbook? = null

    private var account: Account? = null

    fun setSchoolbook(schoolbook: Textbook) {
        this.schoolbook = schoolbook
        loadIfReady()
    }

    fun setAccount(account: Account) {
        this.account = account
    }

    private fun loadIfReady() {
        // Setting the account afterwards does not start a load, so the list stays empty until
        // setSchoolbook is called again or the user swipes.
        if (account == null) return
        if (!isViewInitialized()) return
        // Posting defers the spinner and the request until the layout has been attached, so the
        // indicator actually appears before loading begins.
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true; onRefresh() }
    }

    override fun onViewReady() {
        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
    }

    override fun onRefresh() {
        val schoolbook = this.schoolbook

        if (schoolbook == null) {
            swipeRefreshLayout.isRefreshing = false
            // 提示关闭后发出刷新事件，错误不做处理
            userBaseActivity.showAlertObservable("教科书数据为空，请检查您的网络!").subscribe({ EventBus.getDefault().post(RefreshEvent()) }, {})
            return
        }
        // The schoolbook goes into the multipart body; results are handled on the main thread, and
        // errors stop the spinner and show an alert.
        userBaseActivity.executeRequest(ErrorbagStatByUnitModulesRequest().apply {
            buildMultipartBuilder().schoolbook(schoolbook)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ showErrorbagList(it) }, { e ->
            swipeRefreshLayout.isRefreshing = false
            userBaseActivity.alertError(e)
        })
    }

    private fun showErrorbagList(list: List<Textbook2>) {
        userBaseActivity.runOnUiThread {
            // A new adapter replaces the previous one on every refresh, so old rows never remain
            // beside new ones.
            val unitModuleStatAdapter = UnitModuleStatAdapter(list, { openRecordPage(it) }, userBaseActivity)
            recyclerView.adapter = unitModuleStatAdapter
            unitModuleStatAdapter.let {
                if (list.isEmpty()) {
                    // The parent is used only for layout parameters; passing false leaves
                    // attaching the empty view to the adapter.
                    it.setEmptyView(userBaseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false))
                }
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun openRecordPage(unit: Unit2) {
        // Throws if the account or its studentExtra is missing, so no page opens without student
        // data.
        val student = account!!.studentExtra!!

        if (student.isMemberExpired()) {
            userBaseActivity.showAlert("会员已过期, 请续费会员!")
            return
        }

        // The unit is passed both whole as the heading and by its id, count and cache key.
        userBaseActivity.startActivity<RecordPageActivity>(
                "schoolbook" to schoolbook,
                "heading" to unit,
                "unitId" to unit.id,
                "errorCount" to unit.errorbagQuestionsCount,
                "pageCachedKey" to unit.pageCachedKey()
        )
    }

}
