/*
 * Shows a teacher's study screen for one class and subject: the current schoolbook, its
 * coursewares split into grouped and ungrouped lists, and an optional banner. loadData runs a
 * fixed chain: the teacherships first, then the clazz that matches the first teachership, then a
 * schoolbook, and then updateSchoolbook, which calls loadContent to request spreads and textbooks
 * together and fill the views. teachershipRepo, clazz, teachership and schoolbook are shared state
 * that later steps read with !!, so each step depends on the one before it having run. Picking a
 * class in the toolbar spinner or returning from SchoolbookActivity runs the chain again from the
 * schoolbook step.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import com.damnhandy.uri.template.UriTemplate
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CoursewareListRequest2
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SubjectSchoolbooksRequest as SchoolbookRequest2
import com.ll100.leaf.client.SchoolbookSpreadsRequest
import com.ll100.leaf.common.LinkOpener
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipRepository
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.VideoResource
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.ui.common.widget.RepeatSelectedSpinner
import com.ll100.leaf.ui.student_study.MoreTextBookAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_teacher_study)
class TeacherStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in loadTeachership and read in loadClazz and the class spinner; using it before the
     * first teachership fetch throws, because it is lateinit.
     */
    lateinit var teachershipRepo: TeachershipRepository
    /**
     * Only the classes that have a matching teachership in teachershipRepo; the spinner positions
     * index into this list.
     */
    private val clazzes = arrayListOf<Grade2>()
    private val teacherships = arrayListOf<Teachership>()

    var clazz: Grade2? = null
    var teachership: Teachership? = null
    var schoolbook: Schoolbook? = null
        /**
         * Set only through updateSchoolbook, so the toolbar and the content always follow the
         * current value.
         */
        private set

    /**
     * Passed to the user store fetches. It is true only for the load started from onViewReady, and
     * set to false right after that call has built its requests.
     */
    var refresh = true

    val groupingTextbooks = mutableListOf<Textbook>()
    val ungroupedTextbooks = mutableListOf<Textbook>()
    var spreads = arrayListOf<VideoResource>()

    val toolbarGrade: TextView by bindView(R.id.toolbar_study_grade)
    val toolBarSchoolbook: Spinner by bindView(R.id.toolbar_study_schoolbook)
    val toolBarSubject: RepeatSelectedSpinner by bindView(R.id.toolbar_study_subject)
    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val moreLayout: LinearLayout by bindView(R.id.study_unit_more_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val groupingRecycleView: RecyclerView by bindView(R.id.teacher_study_group_recycle)

    val bannerImage: ImageView by bindView(R.id.study_spread_banner)

    /**
     * The toolbar stays disabled until loadData succeeds, because its handlers dereference
     * teachership and schoolbook. The first load is posted, so it starts after the layout is
     * attached and the refresh indicator can show.
     */
    override fun onViewReady() {
        toolbarGrade.isEnabled = false
        toolBarSchoolbook.isEnabled = false
        toolBarSubject.isEnabled = false

        swipeRefreshLayout.post {
            onRefresh()
            refresh = false
        }
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        loadData()
    }

    /**
     * Emits true once teachership is set. If teachership is already set, nothing is fetched, so a
     * pull-to-refresh after the first load reuses it. The fetch also rebuilds teachershipRepo, and
     * the first teachership in the list becomes current; an empty list ends in a LeafException.
     */
    fun loadTeachership(): Observable<Boolean> {
        return if (teachership != null) {
            Observable.just(true)
        } else {
            userBaseActivity.userStore.teacherships.fetch(refresh).flatMap { list ->
                teacherships.clear()
                teacherships.addAll(list)
                teachershipRepo = TeachershipRepository().also { repo -> repo.addAll(teacherships) }
                list.firstOrNull()?.let { Observable.just(it) } ?: Observable.error(
                        LeafException("\u6559\u5e08\u672a\u52a0\u5165\u73ed\u7ea7")
                )
            }.map {
                teachership = it
                true
            }
        }
    }

    /**
     * Like loadTeachership, this fetches only while clazz is null. It needs teachershipRepo and
     * teachership, so loadTeachership must finish first. Classes without a teachership are
     * dropped, and the one whose id equals teachership.clazzId becomes current; if there is no
     * match, the observable errors.
     */
    fun loadClazz(): Observable<Boolean> {
        return if (clazz != null) {
            Observable.just(true)
        } else {
            userBaseActivity.userStore.clazzs.fetch(refresh).flatMap { list ->
                clazzes.clear()
                clazzes.addAll(list.filter {
                    teachershipRepo.clazzId.findLast(it.id) != null
                })
                clazzes.firstOrNull {
                    it.id == teachership!!.clazzId
                }?.let { Observable.just(it) } ?: Observable.error(
                        LeafException("\u65e0\u6cd5\u627e\u5230\u73ed\u7ea7\u4fe1\u606f, \u8bf7\u91cd\u8bd5")
                )
            }.map {
                clazz = it
                true
            }
        }
    }

    /**
     * Any error in the chain stops the later steps and reaches alertError, and the toolbars stay
     * disabled.
     */
    fun loadData() {
        val action = loadTeachership().flatMap {
            loadClazz()
        }.flatMap {
            requestSchoolbook(teachership!!.subject)
        }

        withRefreshing(action)
                .subscribe({ schoolbook ->
                    updateSchoolbook(schoolbook)

                    toolbarGrade.isEnabled = true
                    toolBarSchoolbook.isEnabled = true
                    toolBarSubject.isEnabled = true

                    // The spinner named toolBarSubject lists class full names, so choosing one
                    // switches the class.
                    val adapter = ArrayAdapter(
                            activity, R.layout.spinner_common_item, clazzes.map { it.fullname }
                    )
                    adapter.setDropDownViewResource(R.layout.spinner_workathon_list_item)
                    toolBarSubject.adapter = adapter
                    // The listener of an earlier load is dropped first: the spinner reports
                    // picking the item already selected to it at once.
                    toolBarSubject.onItemSelectedListener = null
                    toolBarSubject.setSelection(clazzes.indexOf(clazz))
                    toolBarSubject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        // Assigning the adapter and selection fires onItemSelected once for the
                        // current clazz; that first call is skipped so the initial load does not
                        // request the schoolbook a second time.
                        private var initialSelection = true
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            if (initialSelection) {
                                initialSelection = false
                                return
                            }
                            // The picked class brings its own teachership, and that teachership's
                            // subject drives the new schoolbook request.
                            clazz = clazzes[position]
                            teachership = teachershipRepo.clazzId.findLast(clazz!!.id)
                            withRefreshing(requestSchoolbook(teachership!!.subject))
                                    .subscribe({ schoolbook ->
                                        updateSchoolbook(schoolbook)
                                    }, { e -> userBaseActivity.alertError(e) })
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {}
                    }

                    // The RxView touch listener consumes the events, so the schoolbook spinner
                    // never opens its dropdown. Lifting a finger opens SchoolbookActivity instead.
                    RxView.touches(toolBarSchoolbook).subscribe { event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            openSchoolbookActivity()
                        }
                    }
                    RxView.clicks(toolbarGrade).subscribe {
                        openSchoolbookActivity()
                    }
                }, { e -> userBaseActivity.alertError(e) })
    }

    fun openSchoolbookActivity() {
        if (teachership == null) {
            userBaseActivity.showAlert("\u6559\u5e08\u672a\u52a0\u5165\u73ed\u7ea7")
        }

        // The current schoolbook and subject are sent under request code 0; onActivityResult reads
        // back the "schoolbook" extra.
        val intent = Intent(userBaseActivity, SchoolbookActivity::class.java)
        intent.putExtra("schoolbook", schoolbook)
        intent.putExtra("subject", teachership!!.subject)
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the result code is checked. Any RESULT_OK must carry a serializable "schoolbook"
        // extra, or the cast throws.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val schoolbook = (data!!.getSerializableExtra("schoolbook") as Schoolbook)
                updateSchoolbook(schoolbook)
            }
        }
    }

    /**
     * q must be non-null. The field is set before loadContent runs, because requestSpreads reads
     * the field and not the argument.
     */
    private fun updateSchoolbook(q: Schoolbook?) {
        schoolbook = q

        toolbarGrade.text = q?.volumeName
        // The spinner holds a single item, the series, so it works only as a label.
        toolBarSchoolbook.adapter = ArrayAdapter(
                activity, R.layout.spinner_small_item, arrayOf(q!!.series)
        )

        loadContent(q)
    }

    private fun requestSpreads(): Observable<ArrayList<VideoResource>> {
        val request = SchoolbookSpreadsRequest()
        // Asks only for spreads at the "teacher_banner" position of the current schoolbook.
        request.buildMultipartBuilder().withSchoolbook(schoolbook!!).withPosition("teacher_banner")
        return userBaseActivity.executeRequest(request)
    }

    private fun requestTextbooks(q: Schoolbook): Observable<ArrayList<Textbook>> {
        val request = CoursewareListRequest2()
        // Needs a current clazz; category "any" is passed as is.
        request.buildMultipartBuilder()
                .withSchoolbook(q)
                .withClazz(clazz!!)
                .withCategory("any")
        return userBaseActivity.executeRequest(request)
    }


    /**
     * The lists are cleared at once, but they are refilled only when both requests succeed. zip
     * waits for one value from each, and an error in either skips refreshViews.
     */
    private fun loadContent(q: Schoolbook) {
        groupingTextbooks.clear()
        ungroupedTextbooks.clear()
        Observable.zip(
                requestSpreads(), requestTextbooks(q),
                BiFunction<ArrayList<VideoResource>, ArrayList<Textbook>, Any> { spreads, textbooks ->
                    textbooks.forEach { textbook ->
                        if (textbook.grouping != null) {
                            groupingTextbooks.add(textbook)
                        } else {
                            ungroupedTextbooks.add(textbook)
                        }
                    }
                    this.spreads = spreads;
                    "OK"
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    refreshViews();
                }, { e -> userBaseActivity.alertError(e) })
    }

    // The clazz's own schoolbook wins; otherwise fall back to the remote list.
    private fun requestSchoolbook(subject: Subject2): Observable<Schoolbook> {
        // concat subscribes to the remote request only if the local one completes empty. take(1)
        // ends after the first schoolbook; for example, a clazz that already has one for the
        // subject makes no network call.
        return Observable.concat(findLocalSchoolbook(subject), requestSchoolbookRemote(subject)).take(1)
    }

    private fun findLocalSchoolbook(subject: Subject2): Observable<Schoolbook> {
        // With no clazz, or no schoolbook for the subject, this completes without a value.
        return clazz?.findSchoolbook(subject)?.let {
            Observable.just(it)
        } ?: Observable.empty()
    }

    private fun requestSchoolbookRemote(subject: Subject2): Observable<Schoolbook> {
        val request = SchoolbookRequest2()
        request.buildMultipartBuilder().withSubject(subject)
        return userBaseActivity.executeRequest(request).map { schoolbooks ->
            schoolbooks.firstOrNull { it.gradeCode == clazz?.gradeCode } ?: schoolbooks.first()
        }
    }

    /**
     * Each section is hidden when its list is empty, so content from an earlier schoolbook does
     * not stay on screen.
     */
    private fun refreshViews() {
        if (ungroupedTextbooks.isEmpty()) {
            moreLayout.visibility = View.GONE
        } else {
            moreLayout.visibility = View.VISIBLE
            showUngroupedTextbooks(ungroupedTextbooks)
        }

        if (groupingTextbooks.isEmpty()) {
            groupingRecycleView.visibility = View.GONE
        } else {
            groupingRecycleView.visibility = View.VISIBLE

            // groupBy keeps the order in which each grouping first appears, and the adapter
            // receives that map.
            val groups = groupingTextbooks.groupBy { it.grouping }
            showGroupedTextbooks(groups)
        }

        if (spreads.isEmpty()) {
            bannerImage.visibility = View.GONE
        } else {
            bannerImage.visibility = View.VISIBLE

            // Only the first spread is shown, even if more come back.
            val banner = spreads.first()
            Glide.with(userBaseActivity).load(banner.posterUrl).into(bannerImage)
            RxView.clicks(bannerImage).subscribe {
                // The banner URL is a URI template. The current schoolbook and clazz ids are
                // filled in when it is tapped, not when it is drawn.
                val params = hashMapOf<String, Any>(
                        "schoolbook" to schoolbook!!.id,
                        "clazz" to clazz!!.id
                )
                val url = UriTemplate.fromTemplate(banner.url).set(params).expand()
                LinkOpener.openUrl(userBaseActivity, url)
            }
        }
    }


    private fun showGroupedTextbooks(map: Map<String?, List<Textbook>>) {
        groupingRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = GroupedTextbookAdapter(map, userBaseActivity, { openTextbook(it) })
        groupingRecycleView.adapter = adapter
    }

    private fun showUngroupedTextbooks(textbooks: List<Textbook>) {
        moreRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = MoreTextBookAdapter(userBaseActivity, textbooks, { openTextbook(it) })
        moreRecycleView.adapter = adapter
        // Nested scrolling is off, so this list scrolls with the page around it instead of on its
        // own.
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    /**
     * Passes the current clazz, subject and schoolbook along with the chosen textbook, so the
     * container opens in the same context.
     */
    private fun openTextbook(textbook: Textbook) {
        startActivity(activity.intentFor<TextbookContainerActivity>(
                "clazz" to clazz,
                "subject" to teachership!!.subject,
                "schoolbook" to schoolbook,
                "textbook" to textbook))
    }

    /**
     * The indicator turns on when this is called, not when the caller subscribes. doFinally turns
     * it off on completion, error or disposal, and observeOn delivers the results on the main
     * thread so the callers can touch views.
     */
    fun <T> withRefreshing(action: Observable<T>): Observable<T> {
        swipeRefreshLayout.isRefreshing = true
        return action.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }
    }
}
