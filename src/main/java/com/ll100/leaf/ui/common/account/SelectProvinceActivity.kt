/*
 * Loads the province list and, on a tap, opens SelectCityActivity with the chosen province, then
 * finishes. The account update itself happens on the city screen. A posted first onRefresh turns
 * the spinner on, and pull-to-refresh reruns it. showProvinces rebuilds the adapter for each
 * result.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ProvinceListRequest
import com.ll100.leaf.model.Course
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.startActivity
import java.io.Serializable

@Version(R.layout.fragment_teacher_clazz)
class SelectProvinceActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)


    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择省份")
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits for layout so the spinner is visible; onRefresh is called directly because
        // setting isRefreshing does not notify the listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = ProvinceListRequest().apply {
            buildMultipartBuilder()
        }

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // Clears the spinner after success or error.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe({ provinces ->
                    showProvinces(provinces)
                }, {
                    alertError(it)
                })
    }

    /**
     * A new adapter and layout manager are set on every refresh, replacing the previous list and
     * its click listener.
     */
    private fun showProvinces(provinces: ArrayList<Course>) {
        val adapter = ProvinceAdapter(provinces)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this@SelectProvinceActivity)

        // The province goes to SelectCityActivity as a Serializable extra under "province", the
        // key that screen reads.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<SelectCityActivity>("province" to provinces[position] as Serializable)
            // Finishing here means back on the city screen skips this list.
            finish()
        }
    }
}
