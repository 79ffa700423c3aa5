/*
 * Loads a schoolbook's unit modules, their texts, its coursewares and a class's latest published
 * homeworks, then shows one pager tab per unit module from which a courseware can be picked and
 * opened for a text. A refresh runs on first view and on each swipe. It fetches the modules first,
 * then zips the three requests that follow, stores their results in the fragment's lists and calls
 * renderPages on the main thread. renderPages groups homeworks by courseware id and coursewares by
 * unit id through shared tags. It hands these maps to UnitPagerAdapter, whose pages call back into
 * pickCoursewareFor. The arguments must hold schoolbook, textbook and clazz before onViewReady
 * runs.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.AlertDialog
import android.app.Fragment
import android.app.FragmentManager
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.client.UnitTextList
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_study_unit_text)
class UnitTextFragment : CoursewareLauncher(), SwipeRefreshLayout.OnRefreshListener {

  val viewPager: ViewPager by bindView(R.id.text_viewpager)
  val tabLayout: TabLayout by bindView(R.id.text_tab_layout)
  val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.text_swipe_layout)

  lateinit var textbook: Textbook
  lateinit var schoolbook: Schoolbook
  lateinit var clazz: Clazz

  lateinit var parentActivity: TextbookContainerActivity

  /**
   * Kept across refreshes so that the pager returns to the tab the user was on after renderPages
   * swaps in a new adapter. The listener added in renderPages updates it.
   */
  var currentPage = 0

  var unitModules = ArrayList<Textbook2>()
  var coursewares = ArrayList<Courseware2>()
  var publishedHomeworks = ArrayList<TextbookCourseware>()
  private var unitTexts = ArrayList<Courseware>()

  override fun onViewReady() {
    super.onViewReady()

    (activity as? TextbookContainerActivity)?.let { parentActivity = it }
    textbook = arguments.getSerializable("textbook") as Textbook
    schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
    clazz = arguments.getSerializable("clazz") as Clazz

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so it runs once the view is laid out. The spinner is switched on by hand because
    // calling onRefresh directly does not trigger it.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
    return userBaseActivity.executeRequest(
        SchoolbookCoursewaresRequest().apply { buildMultipartBuilder().withSchoolbook(schoolbook).withTextbook(textbook) }
    )
  }

  private fun fetchUnitModules(): Observable<ArrayList<Textbook2>> {
    return userBaseActivity.executeRequest(
        SchoolbookUnitModuleList().apply { buildMultipartBuilder().withSchoolbook(schoolbook) }
    )
  }

  /**
   * Reads unitModules, so it must be called only after loadUnitData has stored the fetched
   * modules.
   */
  private fun fetchUnitTexts(): Observable<ArrayList<Courseware>> {
    return userBaseActivity.executeRequest(
        UnitTextList().apply { buildMultipartBuilder().withUnitModules(unitModules).withSchoolbook(schoolbook) }
    )
  }

  private fun fetchHomeworks(): Observable<ArrayList<TextbookCourseware>> {
    return userBaseActivity.executeRequest(
        HomeworkListRequest().apply { buildMultipartBuilder().setClazz(clazz).setTextbook(textbook).setLatest(true) }
    )
  }

  private fun loadUnitData() {
    // Modules come first because the unit-text request is built from them. Zipping the three
    // follow-up requests makes renderPages run once, after all of them have arrived. The "OK"
    // result is ignored, and the data is kept through the assignments.
    fetchUnitModules().flatMap { unitModules ->
      this.unitModules = unitModules

      Observable.zip(fetchUnitTexts(), fetchCoursewares(), fetchHomeworks(),
          Function3<ArrayList<Courseware>, ArrayList<Courseware2>, ArrayList<TextbookCourseware>, Any> { unitTexts, coursewares, publishedHomeworks ->
            this.unitTexts = unitTexts
            this.coursewares = coursewares
            this.publishedHomeworks = publishedHomeworks
            "OK"
          }
      )
    }.observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({
          renderPages()
        }) {
          userBaseActivity.alertError(it)
        }
  }

  fun renderPages() {
    val homeworkMapping = mutableMapOf<Long, MutableList<TextbookCourseware>>()
    // Only homeworks whose courseware is among the fetched coursewares count. Example: homeworks
    // for coursewares 5, 5 and 7, where 7 was not fetched, give {5: [two homeworks]} and a
    // published count of 1.
    publishedHomeworks.filter { it.courseware in coursewares }.forEach {
      val coursewareId = it.courseware.id
      homeworkMapping.getOrPut(coursewareId) { ArrayList() }.add(it)
    }

    parentActivity.getStudyCountView().setPublishedCount(homeworkMapping.size)
    parentActivity.getStudyCountView().setCoursewareCount(coursewares.size)

    // Keyed by unit id, filled across all modules, and read by the adapter per unit.
    val coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()

    // Coursewares are linked to units through shared tags; only modules with at least one match get a page
    val unitModulesWithCoursewares = ArrayList<Textbook2>()
    unitModules.forEach { unitModule ->
      var matched = false
      // Example: unit 1 tagged a and b, and unit 2 tagged b, give {a: [1], b: [1, 2]}. A
      // courseware tagged b then lands under both units, and the containment check stops it being
      // added twice to one unit when several of its tags hit that unit.
      val tagUnits = mutableMapOf<String, MutableList<Long>>()
      unitModule.units.forEach { unit ->
        unit.tagList.forEach { tag ->
          tagUnits.getOrPut(tag) { ArrayList() }.add(unit.id)
        }
      }

      coursewares.forEach { courseware ->
        courseware.tagList.forEach { tag ->
          tagUnits[tag]?.forEach { id ->
            coursewaresMapping.getOrPut(id) { ArrayList() }.let { if (courseware !in it) it.add(courseware) }
            matched = true
          }
        }
      }

      if (matched) {
        unitModulesWithCoursewares.add(unitModule)
      }
    }

    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        currentPage = position
      }

    })

    tabLayout.setupWithViewPager(viewPager)
    // A fresh adapter is built on each refresh, so pages reflect the newly stored lists and maps.
    viewPager.adapter = UnitPagerAdapter(fragmentManager, unitModulesWithCoursewares, coursewaresMapping, unitTexts, homeworkMapping)
    viewPager.adapter?.notifyDataSetChanged()
    // ViewPager clamps this to the new page range if there are now fewer modules.
    viewPager.currentItem = currentPage
  }

  override fun onRefresh() {
    loadUnitData()
  }

  inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<Textbook2>,
                               private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
                               private val unitTexts: ArrayList<Courseware>,
                               private val homeworkMapping: Map<Long, List<TextbookCourseware>>
  ) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
      val unitModule = unitModules[position]
      val unitIds = unitModule.units.map { it.id }
      // Narrowed to this module's unit ids, while homeworkMapping is passed whole because it is
      // keyed by courseware id.
      val coursewares = coursewaresMapping.filterKeys { unitIds.contains(it) }
      val texts = unitTexts.filter { unitIds.contains(it.unitId) }

      return UnitModuleTextsFragment.newInstance(unitModule, texts, coursewares, homeworkMapping) {
        pickCoursewareFor(it)
      }
    }

    override fun getCount(): Int {
      return unitModules.size
    }

    override fun getPageTitle(position: Int): CharSequence = unitModules[position].name

    fun pickCoursewareFor(unitText: Courseware) {
      // A text whose unit matched no courseware gets an empty list here.
      val coursewares = coursewaresMapping[unitText.unitId] ?: ArrayList()

      val choices = ArrayList<Pair<Courseware2, String>>()
      // Only coursewares tied to this text are offered. Each label is the category name plus a
      // marker when a homework is already published for that courseware.
      coursewares.filter { it.unitTextId == unitText.id }.forEach {
        val status = if (homeworkMapping[it.id] != null) " (已布置)" else ""
        choices.add(Pair(it, it.categoryName + status))
      }

      // A single match opens at once. Otherwise a list dialog is shown, and it is empty when
      // nothing matched.
      if (choices.size == 1) {
        openStudy(textbook, choices.first().first, schoolbook, unitText)
      } else {
        AlertDialog.Builder(userBaseActivity).setItems(choices.map { it.second }.toTypedArray()) { _, i ->
          openStudy(textbook, choices[i].first, schoolbook, unitText)
        }.show()
      }
    }

  }

  companion object {

    fun newInstance(schoolbook: Schoolbook, textbook: Textbook, activity: TextbookContainerActivity, clazz: Clazz): UnitTextFragment {
      val fragment = UnitTextFragment()
      // parentActivity is set on the instance, not in the arguments; after the system recreates
      // the fragment, onViewReady takes it from the host activity. renderPages needs it for the count panel.
      fragment.parentActivity = activity
      // These keys must match the ones read back in onViewReady.
      fragment.arguments = bundleOf("schoolbook" to schoolbook, "textbook" to textbook, "clazz" to clazz)
      return fragment
    }
  }

}
