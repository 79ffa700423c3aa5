/*
 * Lists the cities of a province handed over by SelectProvinceActivity and saves the tapped one as
 * the account's primary city. onSessionReady reads the "province" extra, then posts a first
 * onRefresh with the spinner on, and pull-to-refresh reruns the same load. Each result builds a
 * new CityAdapter whose taps go to updateCity. updateCity sends a profile update, stores the
 * returned account in userStore and leaves the screen. province must be assigned before onRefresh
 * runs, and the order in onSessionReady ensures that.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountProfileUpdate
import com.ll100.leaf.client.ProvinceCitiesRequest
import com.ll100.leaf.model.City
import com.ll100.leaf.model.Course
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@Version(R.layout.fragment_teacher_clazz)
class SelectCityActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)
    /**
     * Assigned from the intent in onSessionReady; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var province: Course

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择城市")
        province = intent.getSerializableExtra("province") as Course
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is attached so the spinner can show. onRefresh is called
        // directly because setting isRefreshing does not notify the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = ProvinceCitiesRequest().apply {
            prepare().withProvince(province)
        }

        // observeOn comes first so the spinner reset, list binding and error alert all run on the
        // main thread; doOnTerminate clears the spinner on success and on error.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({ cities ->
                    val adapter = CityAdapter(cities)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(this@SelectCityActivity)

                    // position indexes the same list the adapter was built from, so tapping row 2
                    // saves cities[2].
                    adapter.setOnItemClickListener { _, _, position ->
                        updateCity(cities[position])
                    }
                }, {
                    alertError(it)
                })
    }

    private fun updateCity(city: City) {
        showProgress("正在更新用户信息")

        val request = AccountProfileUpdate().apply {
            buildMultipartBuilder().apply {
                updatePrimaryCity(city)
            }
        }

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    dismissDialog()
                }
                .subscribe({ account ->
                    userStore.updateAccount(account)
                    // SelectProvinceActivity finishes itself, so going back skips it and returns
                    // to the screen before it.
                    runOnUiThread { onBackPressed() }
                }, {
                    alertError(it)
                })
    }
}
