/*
 * Loads the grade list and saves the tapped grade as the account's primary grade. A first
 * onRefresh is posted with the spinner on, and pull-to-refresh reruns it. Each result replaces the
 * adapter and points item taps at updateGrade. updateGrade shows a progress dialog, sends a
 * profile update, puts the returned account into userStore and leaves the screen. It reads no
 * intent extras.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountProfileUpdate
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@Version(R.layout.fragment_teacher_clazz)
class SelectGradeActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)


    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择年级")
        swipeRefreshLayout.setOnRefreshListener(this)
        // Deferred until the view is attached so the spinner shows; setting isRefreshing does not
        // call the listener, hence the explicit onRefresh.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = GradesRequest().apply {
            buildMultipartBuilder()
        }

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // Runs after both success and error, so a failed load does not leave the
                    // spinner spinning.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({ grades ->
                    val adapter = GradeAdapter(grades)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(this@SelectGradeActivity)

                    // The listener closes over this load's grades, so a tap always maps to the
                    // list currently shown.
                    adapter.setOnItemClickListener { _, _, position ->
                        updateGrade(grades[position])
                    }
                }, {
                    alertError(it)
                })
    }

    private fun updateGrade(grade: Grade) {
        showProgress("正在更新用户信息")

        val request = AccountProfileUpdate().apply {
            buildMultipartBuilder().apply {
                updatePrimaryGrade(grade)
            }
        }

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // Closes the progress dialog opened above whether the update succeeds or
                    // fails.
                    dismissDialog()
                }
                .subscribe({ account ->
                    userStore.updateAccount(account)
                    // The dialog is already gone at this point, so leaving the screen drops no
                    // visible state.
                    runOnUiThread { onBackPressed() }
                }, {
                    alertError(it)
                })
    }
}
