/*
 * Loads a schoolbook's unit modules, then fetches its unit texts and coursewares in parallel, and
 * keeps all three in fields. It then builds a pager with one tab for each unit module whose units
 * share a tag with some courseware. Each page receives only the coursewares and unit texts of its
 * own units. Pull-to-refresh reruns the whole load and rebinds the pager. Picking a unit text on a
 * page either launches its single courseware or asks the user to choose one in a dialog.
 */
package com.ll100.leaf.ui.student_study

import android.app.AlertDialog
import android.app.Fragment
import android.app.FragmentManager
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.client.UnitTextList
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.bundleOf
import kotterknife.bindView

@Version(R.layout.fragment_study_unit_text)
class TextbookByUnitFragment : CoursewareLauncherFragment(), SwipeRefreshLayout.OnRefreshListener {

  companion object Factory {
    fun newInstance(
      schoolbook: Textbook,
      textbook: Course2,
      textbookByUnitContainerActivity: TextbookByUnitContainerActivity
    ): TextbookByUnitFragment {
      val fragment = TextbookByUnitFragment()
      // The activity set here is replaced in onViewReady by the attached activity when that is a
      // TextbookByUnitContainerActivity, so a fragment re-created without this factory still gets
      // one.
      fragment.parentActivity = textbookByUnitContainerActivity
      fragment.arguments = bundleOf(
        "schoolbook" to schoolbook,
        "textbook" to textbook
      )
      return fragment
    }
  }

  lateinit var parentActivity: TextbookByUnitContainerActivity
  private lateinit var textbook: Course2
  private lateinit var schoolbook: Textbook
  /**
   * Updated by the page listener and reapplied after each rebind, so a refresh reopens the tab the
   * user was on.
   */
  var currentPosition: Int = 0

  val viewPager by bindView<ViewPager>(R.id.text_viewpager)
  val tabLayout by bindView<TabLayout>(R.id.text_tab_layout)
  val swipeRefreshLayout by bindView<CustomSwipeToRefresh>(R.id.text_swipe_layout)

  private var unitModules: ArrayList<Textbook2> = ArrayList()

  private var coursewares: ArrayList<Courseware2> = ArrayList()
  private var unitTexts: ArrayList<Courseware> = ArrayList()

  override fun onViewReady() {
    super.onViewReady()
    textbook = arguments.getSerializable("textbook") as Course2
    schoolbook = arguments.getSerializable("schoolbook") as Textbook
    (activity as? TextbookByUnitContainerActivity)?.let { parentActivity = it }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers this until the layout is attached so the spinner can show, and onRefresh is
    // called directly because setRefreshing(true) does not notify the refresh listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.setRefreshing(true)
      onRefresh()
    }
  }

  private fun buildCoursewaresRequest(): Observable<ArrayList<Courseware2>> {
    return userBaseActivity.executeRequest(SchoolbookCoursewaresRequest().apply {
      buildMultipartBuilder()
        .withSchoolbook(schoolbook)
        .withTextbook(textbook)
    })
  }

  private fun buildUnitModulesRequest(): Observable<ArrayList<Textbook2>> {
    return userBaseActivity.executeRequest(SchoolbookUnitModuleList().apply { buildMultipartBuilder().withSchoolbook(schoolbook) })
  }

  private fun buildUnitTextsRequest(): Observable<ArrayList<Courseware>> {
    // Reads the unitModules field, so it must be built only after the modules request has stored
    // its result; the flatMap in loadData ensures this.
    return userBaseActivity.executeRequest(UnitTextList().apply { buildMultipartBuilder().withUnitModules(unitModules).withSchoolbook(schoolbook) })
  }

  private fun loadData() {
    buildUnitModulesRequest()
      .flatMap(Function { unitModules: ArrayList<Textbook2> ->
        this.unitModules = unitModules
        // zip waits for both requests; the "OK" value only signals completion, since the results
        // are stored as side effects. If either request fails, the error consumer runs and
        // bindPages is skipped.
        Observable.zip(buildUnitTextsRequest(), buildCoursewaresRequest(), BiFunction { unitTexts: ArrayList<Courseware>, coursewares: ArrayList<Courseware2> ->
          this.unitTexts = unitTexts
          this.coursewares = coursewares
          "OK"
        })
      })
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate(Action {
        // Runs after success or error, so the spinner is cleared either way.
        swipeRefreshLayout.setRefreshing(false)
      })
      .subscribe(Consumer {
        bindPages()
      }, Consumer { e ->
        userBaseActivity.alertError(e)
      })
  }

  fun bindPages() {
    // Reports the total number of coursewares, including those that match no unit and so appear on
    // no page.
    parentActivity.countIndicator().setCoursewareCount(coursewares.size)

    // Example: unit 7 has tags a and b, unit 8 has tag b, and courseware X has tag b, so X is
    // listed under both 7 and 8. If X also had tag a, it would still be listed under 7 only once.
    val coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
    val unitModules = ArrayList<Textbook2>()

    // Map each unit id to the coursewares sharing one of its tags; only modules with a match get a page
    for (unitModule in this.unitModules) {
      var appended = false
      val unitIdTagPairs = unitModule.units.flatMap { unit ->
        unit.tagList.map { tag ->
          tag to unit.id
        }
      }
      // Maps each tag to every unit id in this module that carries it, for example b to [7, 8].
      val unitIdsTaggedAs = unitIdTagPairs.groupBy({ it.first }, { it.second })
      coursewares.forEach { courseware ->
        courseware.tagList.forEach { tag ->
          unitIdsTaggedAs[tag]?.forEach { unitId ->
            coursewaresMapping.getOrPut(unitId) { ArrayList() }.let { if (courseware !in it) it.add(courseware) }
            appended = true
          }
        }
      }
      if (appended) {
        unitModules.add(unitModule)
      }
    }

    // Each call adds another listener; they all write the same position.
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageSelected(position: Int) {
        currentPosition = position
      }
      override fun onPageScrollStateChanged(state: Int) { }
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
    })
    // Tab titles come from the adapter's getPageTitle, which returns the module names.
    tabLayout.setupWithViewPager(viewPager)

    // A new adapter is built on each rebind from the filtered local module list, not from the
    // unitModules field.
    viewPager.setAdapter(CoursewarePagerAdapter(fragmentManager, unitModules, coursewaresMapping, unitTexts, textbook))
    viewPager.getAdapter()?.notifyDataSetChanged()
    viewPager.setCurrentItem(currentPosition)
  }

  override fun onRefresh() {
    loadData()
  }

  /**
   * Creates one UnitModuleTextsFragment per kept module. Selecting a unit text calls back into
   * onUnitTextSelected, which launches through the enclosing fragment.
   */
  inner class CoursewarePagerAdapter(
    fm: FragmentManager,
    private val unitModules: List<Textbook2>,
    private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
    private val unitTexts: ArrayList<Courseware>,
    private val textbook: Course2
  ) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment? {
      val unitModule = unitModules[position]
      // Only mapping entries and unit texts whose unit id belongs to this module are passed to the
      // page.
      val unitIds = unitModule.units.map { unit -> unit.id }
      return UnitModuleTextsFragment.newInstance(
        unitModule,
        coursewaresMapping.filter { (unitId, _) -> unitIds.contains(unitId) },
        unitTexts.filter { unitText -> unitIds.contains(unitText.unitId) }
      ) { unitText ->
        onUnitTextSelected(unitText)
      }
    }

    override fun getCount(): Int = unitModules.size

    override fun getPageTitle(position: Int): CharSequence? {
      return unitModules[position].name
    }

    fun onUnitTextSelected(unitText: Courseware) {
      // A unit with no tag match has no entry, so its list is empty.
      val coursewares = coursewaresMapping[unitText.unitId] ?: ArrayList()
      val availableCoursewares = coursewares.filter { courseware ->
        courseware.unitTextId == unitText.id
      }
      // Zero or several matching coursewares lead to the dialog, which lists each one by its
      // category name.
      if (availableCoursewares.size == 1) {
        startCourseware(availableCoursewares.first(), schoolbook, unitText, null)
      } else {
        AlertDialog.Builder(userBaseActivity)
          .setItems(availableCoursewares.map { it.categoryName }.toTypedArray()) { _, whichCourseware ->
            startCourseware(availableCoursewares[whichCourseware], schoolbook, unitText, null)
          }
          .show()
      }
    }

  }
}
