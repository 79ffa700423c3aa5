/*
 * Shows a textbook's unit modules as swipeable tabs, each page listing the coursewares linked to
 * that module's units. A pull-to-refresh, also started once when the view is ready, first loads
 * the unit modules and then loads coursewares and the latest published homeworks in parallel,
 * keeping all three lists in fields. On success, setupPager runs on the main thread: it matches
 * coursewares to units by shared tags, drops modules with no match, updates the host activity's
 * counters and installs a fresh pager adapter. The selected tab index survives each rebuild in
 * initialPosition.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.Fragment
import android.app.FragmentManager
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_study_unit_text)
class TextbookUnitFragment : CoursewareLauncher(), SwipeRefreshLayout.OnRefreshListener {
    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.text_swipe_layout)

    lateinit var textbook: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var clazz : Clazz
    lateinit var parentActivity: TextbookContainerActivity

    /**
     * Set by the page-change listener and reapplied after every rebuild, so a refresh stays on the
     * current tab; 0 means the first shown module.
     */
    var initialPosition: Int = 0

    /**
     * Empty until fetchAll stores the server results; setupPager reads only these fields.
     */
    var unitModules: ArrayList<Textbook2> = arrayListOf()
    var coursewares: ArrayList<Courseware2> = arrayListOf()
    var publishedHomeworks: ArrayList<TextbookCourseware> = arrayListOf()

    companion object Factory {
        fun newInstance(schoolbook: Schoolbook, textbook: Textbook, activity: TextbookContainerActivity, clazz: Clazz): TextbookUnitFragment {
            val fragment = TextbookUnitFragment()
            // The activity reference is held only in this field, not in the arguments bundle, so a
            // fragment recreated by the system takes it again from its host activity.
            fragment.parentActivity = activity
            fragment.arguments = bundleOf(
                    "schoolbook" to schoolbook,
                    "textbook" to textbook,
                    "clazz" to clazz
            )

            return fragment
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // Reads back what newInstance stored; without those arguments these reads fail.
        textbook = arguments.getSerializable("textbook") as Textbook
        schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
        clazz  = arguments.getSerializable("clazz") as Clazz
        (activity as? TextbookContainerActivity)?.let { parentActivity = it }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the layout is attached; setting isRefreshing only shows the spinner,
        // so onRefresh is called directly to start the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun loadCoursewares(): Observable<ArrayList<Courseware2>> {
        // Each loader fills a request's parameters and lets executeRequest turn it into an
        // Observable; coursewares are filtered by schoolbook and textbook.
        return userBaseActivity.executeRequest(SchoolbookCoursewaresRequest().apply {
            buildMultipartBuilder()
                    .withSchoolbook(schoolbook)
                    .withTextbook(textbook)
        })
    }

    private fun loadUnitModules(): Observable<ArrayList<Textbook2>> {
        // Unit modules depend on the schoolbook alone.
        return userBaseActivity.executeRequest(SchoolbookUnitModuleList().apply {
            buildMultipartBuilder()
                .withSchoolbook(schoolbook)
        })
    }

    private fun loadPublishedHomeworks(): Observable<ArrayList<TextbookCourseware>> {
        // Homeworks are filtered by class and textbook, asking only for the latest ones.
        return userBaseActivity.executeRequest(HomeworkListRequest().apply {
            buildMultipartBuilder()
                .setClazz(clazz)
                .setTextbook(textbook)
                .setLatest(true)
        })
    }

    private fun fetchAll() {
        // Unit modules are fetched first; only then do the two other requests start together, and
        // zip waits for both. unitModules is stored before zip runs, so if a later request fails
        // it already holds the new list while the other fields keep their old values.
        loadUnitModules().flatMap(Function<ArrayList<Textbook2>, Observable<Any>> { unitModules ->
            this@TextbookUnitFragment.unitModules = unitModules
            Observable.zip(
                    loadCoursewares(),
                    loadPublishedHomeworks(),
                    BiFunction<ArrayList<Courseware2>, ArrayList<TextbookCourseware>, Any> { coursewares, publishedHomeworks ->
                        this@TextbookUnitFragment.coursewares = coursewares
                        this@TextbookUnitFragment.publishedHomeworks = publishedHomeworks
                        // The value only signals completion; the data lives in the fields.
                        return@BiFunction "OK"
                    }
            )
        })
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(Action {
            // Runs after both success and error, so the spinner always stops.
            swipeRefreshLayout.isRefreshing = false
        })
        .subscribe(Consumer<Any> {
            setupPager()
        }, Consumer<Throwable> {
            // On error the pager keeps whatever it showed before.
            userBaseActivity.alertError(it)
        })
    }

    fun setupPager() {
        // Drops homeworks whose courseware is not among the loaded ones, then groups by courseware
        // id; the published count below is the number of distinct coursewares, so two homeworks on
        // one courseware count once.
        val homeworkMapping = publishedHomeworks
            .filter { coursewares.contains(it.courseware) }
            .groupBy { it.courseware.id }

        parentActivity.getStudyCountView().setPublishedCount(homeworkMapping.count())
        parentActivity.getStudyCountView().setCoursewareCount(coursewares.count())

        // unit id -> coursewares sharing at least one tag with that unit
        val coursewaresMapping = hashMapOf<Long, ArrayList<Courseware2>>()
        var unitModulesWithCoursewares = mutableListOf<Textbook2>()

        for (unitModule in unitModules) {
            var hasCoursewares = false
            // Maps each tag to the ids of this module's units carrying it: units 5 and 7 both
            // tagged "a" give "a" -> [5, 7].
            val unitTags = unitModule.units.flatMap { unit ->
                unit.tagList.map { Pair(it, unit.id) }
            }.groupBy({ it.first }, { it.second })

            for (courseware in coursewares) {
                for (tag in courseware.tagList) {
                    // A courseware whose tags match no unit in this module is skipped; one
                    // matching several tags of the same unit is added to that unit's list once.
                    unitTags[tag]?.forEach {
                        coursewaresMapping.getOrPut(it) { arrayListOf() }.let { list -> if (courseware !in list) list.add(courseware) }
                        hasCoursewares = true
                    }
                }
            }

            // Modules with no matching courseware get no tab.
            if (hasCoursewares) {
                unitModulesWithCoursewares.add(unitModule)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Remembers the chosen tab for the next rebuild.
                initialPosition = position
            }
        })
        tabLayout.setupWithViewPager(viewPager)

        // A new adapter is built on each refresh from the freshly computed mappings.
        viewPager.adapter = UnitPagerAdapter(fragmentManager, unitModulesWithCoursewares, coursewaresMapping, homeworkMapping)

        val pagerAdapter = viewPager.adapter
        pagerAdapter?.notifyDataSetChanged()
        // If the new list is shorter, ViewPager clamps this index to the last page.
        viewPager.currentItem = initialPosition
    }

    override fun onRefresh() {
        fetchAll()
    }

    /**
     * Each page gets one module, the courseware mapping and the full homework mapping.
     */
    inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<Textbook2>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>, private val homeworkMapping: Map<Long, List<TextbookCourseware>>): FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            val unitIds = unitModule.units.map { it.id }
            // Keeps only the entries for this module's unit ids.
            val coursewaresMapping = coursewaresMapping.filterKeys { unitIds.contains(it) }
            return UnitModuleFragment.newInstance(unitModule, coursewaresMapping, homeworkMapping) {
                // The page calls back with the courseware it wants opened, together with this
                // fragment's textbook and schoolbook.
                openStudy(textbook, it, schoolbook, null)
            }
        }

        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Tab titles come from the module names, in the same order as the pages.
            return unitModules[position].name
        }
    }
}
