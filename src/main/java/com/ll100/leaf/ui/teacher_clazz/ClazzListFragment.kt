/*
 * Shows the teacher's classes in a pull-to-refresh list and opens a class screen when a row is
 * tapped. onViewReady wires the adapter to two collections the fragment owns, then starts the
 * first load through the same onRefresh used by the swipe gesture. onRefresh fetches classes and
 * teacherships together, refills both collections in place and tells the adapter to redraw. The
 * adapter reads the same collection objects, so they are cleared and refilled rather than
 * replaced.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.GradeIndex
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.teacher_homework.TeacherClazzAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import kotterknife.bindView

@Version(R.layout.fragment_teacher_clazz)
class ClazzListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    /**
     * Created in onViewReady before the first refresh is posted, so the non-null assertion in
     * onRefresh depends on that order.
     */
    private var adapter: TeacherClazzAdapter? = null

    /**
     * Passed by reference to the adapter together with clazzStore, which is why onRefresh mutates
     * both instead of reassigning them.
     */
    private val teacherships = ArrayList<Teachership>()
    val clazzStore = GradeIndex()

    override fun onViewReady() {
        setToolbarTitle("我的班级")

        adapter = TeacherClazzAdapter(teacherships, clazzStore, null, { teachership -> openClazz(teachership) })
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the work until the layout is attached, so the refresh spinner actually
        // shows during the initial load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    fun openClazz(teachership: Teachership) {
        val intent = Intent(userBaseActivity, ClazzActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            // The class is looked up by the teachership's clazzId in the index that onRefresh
            // filled, so tapping only finds data from the latest load.
            putExtra("clazz", clazzStore.idIndex.findLast(teachership.clazzId))
        }
        userBaseActivity.startActivity(intent)
    }

    override fun onRefresh() {
        // zip pairs the first emission of each request, so the lists are swapped only once both
        // have arrived. The string the BiFunction returns only signals completion.
        Observable.zip(
            userBaseActivity.userStore.clazzs.requestDefault().observeOn(AndroidSchedulers.mainThread()),
            userBaseActivity.userStore.teacherships.requestDefault().observeOn(AndroidSchedulers.mainThread()),
            BiFunction { clazzes: List<Grade2>, newTeacherships: List<Teachership> ->
                clazzStore.clear()
                teacherships.clear()

                clazzStore.addAll(clazzes)
                teacherships.addAll(newTeacherships)

                "OK"
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Runs on the main thread, after both collections were refilled, so the adapter
                // redraws from the fresh data.
                adapter!!.notifyDataSetChanged()
                swipeRefreshLayout.isRefreshing = false
            }, Consumer<Throwable> { e ->
                swipeRefreshLayout.isRefreshing = false
                // A failure of either request stops the refresh spinner and then closes the host
                // activity.
                userBaseActivity.alertErrorThenFinish(e)
            })
    }
}
