/*
 * Fills a list of teacherships and hands the tapped one on to publishing. The intent supplies the
 * already chosen coursewares, an optional subject filter and an optional published teachership.
 * The adapter gets the same teacherships list and class index objects that the combined load fills
 * later. So that load adds to them and then notifies the adapter, which refreshes the list. A tap
 * calls openPublish. It forwards the class, teachership, subject and coursewares, then closes this
 * screen.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.GradeIndex
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Picks the class to publish homework to; the chosen teachership opens PublishMainActivity with
 * the coursewares already chosen, and a subject filter keeps only that subject's teacherships.
 */
@Version(R.layout.activity_teacher_clazz_list)
class ClazzListActivity : AccountActivity() {

    val recyclerView: RecyclerView by bindView(R.id.clazz_list_recycler)

    /**
     * Shared by reference with the adapter. It stays empty until both fetches succeed and is
     * filled only once.
     */
    private val teacherships = ArrayList<Teachership>()
    private val clazzStore = GradeIndex()
    private var choseCoursewares = ArrayList<MaterialSelection>()
    private var filterBySubject: Subject2? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("选择班级")
        (intent.getSerializableExtra("choseCoursewares") as? List<MaterialSelection>)?.let { choseCoursewares.addAll(it) }
        filterBySubject = intent.getSerializableExtra("filterBySubject") as? Subject2
        val publishedTeachership = intent.getSerializableExtra("publishedTeachership") as? Teachership

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TeacherClazzAdapter(teacherships, clazzStore, publishedTeachership) { openPublish(it) }

        // zip emits only after both fetches have emitted. If either fails, the error branch shows
        // the error and closes the screen. The returned "OK" only marks completion.
        Observable.zip(userStore.clazzs.fetchDefault(), userStore.teacherships.fetchDefault(), BiFunction { clazzes: ArrayList<Grade2>, items: ArrayList<Teachership> ->
            clazzStore.addAll(clazzes)
            // With no filter every teachership is kept. Otherwise only those whose subject equals
            // the filter subject are kept.
            teacherships.addAll(items.filter { filterBySubject == null || it.subject == filterBySubject })
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            recyclerView.adapter!!.notifyDataSetChanged()
        }, {
            alertErrorThenFinish(it)
        })
    }

    private fun openPublish(teachership: Teachership) {
        startActivity(intentFor<PublishMainActivity>(
                "clazz" to clazzStore.idIndex.findLast(teachership.clazzId),
                "teachership" to teachership,
                "subject" to (filterBySubject ?: teachership.subject),
                "choseCoursewares" to choseCoursewares))
        // Finishing here means going back from the publish screen skips this list.
        finish()
    }
}
