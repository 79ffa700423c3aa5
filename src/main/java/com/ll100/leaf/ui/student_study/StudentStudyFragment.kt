/*
 * Drives a study screen that loads the user's subjects and resolves a schoolbook for the first
 * one. It then fetches three things in parallel for that schoolbook: its unit-text courses, its
 * other courses and its banner spreads, and renders them. onRefresh, selectSubject and a picker
 * result all funnel into applySchoolbook, which records the schoolbook, rebuilds the toolbar and
 * starts the fetches; refreshContent then splits the courses into a recommend row and a longer
 * list. The fields schoolbook, subject and subjects are shared state read with !!, so onRefresh
 * must have set subjects, and applySchoolbook must have set the other two, before the toolbar or
 * fetch code runs.
 */
package com.ll100.leaf.ui.student_study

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
import com.damnhandy.uri.template.UriTemplate
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.SchoolbookSpreadsRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.common.LinkOpener
import com.ll100.leaf.repository.LearningRepository
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.VideoResource
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.ui.common.widget.RepeatSelectedSpinner

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotterknife.bindView

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * As the swipe listener, this fragment routes both a pull-down and the initial load in onViewReady
 * through onRefresh.
 */
@Version(R.layout.fragment_study_container)
class StudentStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val toolbarGrade: TextView by bindView(R.id.toolbar_study_grade)
    val toolBarSchoolbook: Spinner by bindView(R.id.toolbar_study_schoolbook)
    val toolBarSubject: RepeatSelectedSpinner by bindView(R.id.toolbar_study_subject)
    /**
     * Shown in place of the subject spinner when the user has only one subject.
     */
    val toolbarSubjectTextView: TextView by bindView(R.id.toolbar_study_subject_tv)
    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val recommendRecycle: RecyclerView by bindView(R.id.study_unit_recommend_grid)
    val recommendLayout: LinearLayout by bindView(R.id.study_unit_recommend_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val bannerImage: ImageView by bindView(R.id.study_spread_banner)

    /**
     * Assigned only in applySchoolbook, so it stays null until the first schoolbook has loaded.
     */
    private var schoolbook: Textbook? = null
    private var subject: Subject2? = null
    /**
     * Set in onRefresh; setupToolbar builds the subject spinner from it, and spinner positions
     * index into it.
     */
    private var subjects: List<Subject2>? = null

    /**
     * Refilled from scratch by refreshContent on every run.
     */
    private var recommendTextbooks: MutableList<Course2> = mutableListOf()

    private var moreTextbooks: MutableList<Course2> = mutableListOf()
    /**
     * Replaced by the zip in applySchoolbook, and only when all three requests succeed.
     */
    var unitTextTextbooks: ArrayList<Course2> = arrayListOf()
    var textbooks: ArrayList<Course2> = arrayListOf()

    var spreads: ArrayList<VideoResource> = arrayListOf()

    /**
     * The toolbar controls stay disabled until onRefresh's first load succeeds, because their
     * handlers dereference schoolbook and subjects.
     */
    override fun onViewReady() {
        toolbarGrade.isEnabled = false
        toolBarSchoolbook.isEnabled = false
        toolBarSubject.isEnabled = false

        // Posting defers the spinner and the load until the layout has been attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    /**
     * A new layout manager and adapter replace the old ones on each call; the list passed in is
     * recommendTextbooks, which is never null.
     */
    private fun showRecommendTextbooks(list: List<Course2>?) {
        recommendRecycle.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
        val adapter = RecommendTextBookAdapter(activity, list!!) {
            openTextbook(it)
        }
        recommendRecycle.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    private fun showMoreTextbooks(list: List<Course2>) {
        moreRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = MoreTextBookAdapter(userBaseActivity, list) {
            openTextbook(it)
        }
        moreRecycleView.adapter = adapter
        // Turning this off makes the list hand its scrolling to the enclosing scrolling parent
        // instead of scrolling on its own.
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    private fun openTextbook(textbook: Course2) {
        // The course is opened together with the schoolbook currently shown.
        startActivity<TextbookByUnitContainerActivity>(
                "schoolbook" to schoolbook,
                "textbook" to textbook
        )
    }

    override fun onRefresh() {

        // The first subject from fetchDefault is loaded under the "DEFAULT" key. An empty list
        // makes list[0] throw inside flatMap, and that error reaches alertError.
        wrapWithRefresh(userBaseActivity.userStore.subjects.fetchDefault().flatMap { list ->
            subjects = list
            LearningRepository(userBaseActivity.account, userBaseActivity.userStore, userBaseActivity.apiComponent)
                    .loadClazzForSubject("DEFAULT", list[0])
        }
        ).subscribe({
            applySchoolbook(it)
            toolbarGrade.isEnabled = true
            toolBarSchoolbook.isEnabled = true
            toolBarSubject.isEnabled = true
        }, { userBaseActivity.alertError(it) })
    }

    /**
     * Runs on every applySchoolbook and fills the grade label and the schoolbook spinner. It then
     * chooses between a subject spinner and plain text.
     */
    private fun setupToolbar() {
        // Lifting a finger on the schoolbook spinner opens the picker; the spinner itself only
        // holds the current series.
        RxView.touches(toolBarSchoolbook).subscribe {
            if (it.action == MotionEvent.ACTION_UP) {
                openSchoolbookPicker()
            }
        }

        RxView.clicks(toolbarGrade).subscribe { openSchoolbookPicker() }

        toolbarGrade.text = schoolbook!!.volumeName

        toolBarSchoolbook.adapter = ArrayAdapter(activity, R.layout.spinner_small_item, arrayOf(schoolbook!!.series))

        // Example: with subjects [A, B] and current subject B, the spinner is shown and preset to
        // index 1.
        if (subjects!!.size > 1) {

            toolbarSubjectTextView.visibility = View.GONE
            toolBarSubject.visibility = View.VISIBLE

            val adapter = ArrayAdapter(activity, R.layout.spinner_common_item, subjects!!.map { it.name })
            toolBarSubject.adapter = adapter
            adapter.setDropDownViewResource(R.layout.spinner_checked_list_item);

            // The listener is removed first so the old one cannot react to the programmatic
            // setSelection.
            toolBarSubject.onItemSelectedListener = null
            toolBarSubject.setSelection(subjects!!.indexOf(subject))
            toolBarSubject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // 忽略设置初始选中项时触发的第一次回调
                private var firstSelection = true

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (firstSelection) {
                        firstSelection = false
                    } else {
                        // The adapter was built from subjects in the same order, so position maps
                        // straight back to a Subject2.
                        selectSubject(subjects!![position])
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        } else {
            toolbarSubjectTextView.visibility = View.VISIBLE
            toolBarSubject.visibility = View.GONE
            toolbarSubjectTextView.text = subjects!!.first().name
        }
    }

    /**
     * The id is stored both under "DEFAULT" and under the subject's cache key. The fields must be
     * set before setupToolbar and the fetch methods run, since those dereference schoolbook.
     */
    private fun applySchoolbook(schoolbook: Textbook) {
        val selected = schoolbook.subject

        userBaseActivity.userStore.selectedSchoolbookIds.put("DEFAULT", schoolbook.id)
        userBaseActivity.userStore.selectedSchoolbookIds.put(selected.toCacheKey(), schoolbook.id)

        this.schoolbook = schoolbook
        subject = selected
        setupToolbar()

        val e1 = fetchUnitTextTextbooks()
        val e2 = fetchTextbooks()
        val e3 = fetchSpreads()
        // zip waits for all three requests and combines their results once; if any one fails, none
        // of the fields are assigned and the error goes to alertError. The string is only a
        // completion marker.
        val o: Observable<String> = Observable.zip(e1, e2, e3) { h1, h2, h3 ->
            unitTextTextbooks = h1
            textbooks = h2
            spreads = h3
            "OK"
        }
        wrapWithRefresh(o).observeOn(AndroidSchedulers.mainThread()).subscribe({
            refreshContent()
        }, { userBaseActivity.alertError(it) })


    }

    /**
     * Unit-text courses come first in the loop, so they claim recommend slots first. Example: unit
     * texts [a*, b] and others [c*, d*, e*], where * marks a recommended course, give recommend
     * [a, c, d] and more [b, e].
     */
    private fun refreshContent() {
        // 最多取三本推荐课本，其余归入更多列表
        recommendTextbooks.clear()
        moreTextbooks.clear()
        for (textbook in unitTextTextbooks + textbooks) {
            if (textbook.isRecommend && recommendTextbooks.size < 3) {
                recommendTextbooks.add(textbook)
            } else {
                moreTextbooks.add(textbook)
            }
        }

        if (!recommendTextbooks.isEmpty()) {
            recommendLayout.visibility = View.VISIBLE
            showRecommendTextbooks(recommendTextbooks)
        } else {
            recommendLayout.visibility = View.GONE
        }

        // The more list is rebuilt even when it is empty.
        showMoreTextbooks(moreTextbooks)

        if (spreads.isEmpty()) {
            bannerImage.visibility = View.GONE
        } else {
            bannerImage.visibility = View.VISIBLE
            // Only the first spread is used as the banner.
            val banner = spreads.first()
            Glide.with(userBaseActivity).load(banner.posterUrl).into(bannerImage)
            RxView.clicks(bannerImage).subscribe {
                val params = hashMapOf<String, Any>("schoolbook" to schoolbook!!.id)
                // The banner URL is treated as a URI template and given the current schoolbook id;
                // for example, {?schoolbook} with id 42 expands to ?schoolbook=42. The result is
                // written back into banner.url.
                val url = UriTemplate.fromTemplate(banner.url).set(params).expand()
                banner.url = url
                LinkOpener.openUrl(userBaseActivity, banner.url)
            }
        }
    }

    /**
     * Returns the schoolbook's courses outside six categories; refreshContent appends these after
     * the unit-text courses.
     */
    private fun fetchTextbooks(): Observable<ArrayList<Course2>> {
        val request = TextbookListRequest()
        request.prepare().schoolbookId(schoolbook!!.id).notInCategory(
                "foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts"
        )
        return userBaseActivity.executeRequest(request)
    }

    private fun fetchUnitTextTextbooks(): Observable<ArrayList<Course2>> {
        val request = TextbookListRequest()
        // Only the "unit_texts" category is requested here; fetchTextbooks excludes it.
        request.prepare().schoolbookId(schoolbook!!.id).notInCategory(*arrayOf("none") as Array<out String>)
                .inCategory(*arrayOf("unit_texts") as Array<out String>)
        return userBaseActivity.executeRequest(request)
    }

    /**
     * Requests the spreads tied to the current schoolbook at the "banner" position.
     */
    private fun fetchSpreads(): Observable<ArrayList<VideoResource>> {
        val request = SchoolbookSpreadsRequest()
        request.buildMultipartBuilder().withSchoolbook(schoolbook!!).withPosition("banner")
        return userBaseActivity.executeRequest(request)
    }

    fun openSchoolbookPicker() {
        // The result comes back through onActivityResult.
        startActivityForResult<SchoolbookActivity>(0, "schoolbook" to schoolbook, "subject" to subject)
    }

    /**
     * take(1) makes only the first emitted schoolbook for the new subject reach applySchoolbook.
     */
    fun selectSubject(subject: Subject2) {
        val observable = LearningRepository(userBaseActivity.account, userBaseActivity.userStore, userBaseActivity.apiComponent)
                .loadClazzForSubject(subject.toCacheKey(), subject)
                .take(1)
        wrapWithRefresh(observable).subscribe({
            applySchoolbook(it)
        }, { userBaseActivity.alertError(it) })

    }

    /**
     * The refresh spinner turns on as soon as this is called, not when the returned observable is
     * subscribed. It turns off on the main thread after the observable completes or errors.
     */
    fun <T> wrapWithRefresh(action: Observable<T>): Observable<T> {
        swipeRefreshLayout.isRefreshing = true
        return action.observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK is treated as a picked schoolbook, whatever the request code; the intent
        // must carry a serialized Textbook under "schoolbook".
        if (resultCode == Activity.RESULT_OK) {
            applySchoolbook(data!!.getSerializableExtra("schoolbook") as Textbook)
        }
    }
}
