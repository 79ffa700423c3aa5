/*
 * Shows a textbook's unit modules as tabs in a ViewPager, with each page listing the coursewares
 * and latest answer sheets for that module's units. onViewReady reads the schoolbook and textbook
 * from the arguments and starts a refresh. A refresh first fetches the unit modules, then fetches
 * answer sheets and coursewares in parallel, stores all three lists in fields and rebuilds the
 * pager on the main thread. populatePager groups coursewares by unit id through shared tags,
 * updates the parent activity's counters and hands the maps to UnitPagerAdapter, whose pages open
 * a courseware together with its submission.
 */
package com.ll100.leaf.ui.student_study

import android.app.Fragment
import android.app.FragmentManager
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AnswerSheetList
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_study_unit_text)
class UnitTextFragment : CoursewareLauncherFragment(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * populatePager reads the count indicator through this, so it must be set before any load
   * completes.
   */
  lateinit var parentActivity: TextbookByUnitContainerActivity
  private lateinit var textbook: Course2
  private lateinit var schoolbook: Textbook
  /**
   * Updated by the page listener and reapplied after each rebuild, so a pull-to-refresh keeps the
   * selected tab.
   */
  var currentPage: Int = 0
  val viewPager by bindView<ViewPager>(R.id.text_viewpager)
  val tabLayout by bindView<TabLayout>(R.id.text_tab_layout)
  val swipeRefreshLayout by bindView<CustomSwipeToRefresh>(R.id.text_swipe_layout)
  /**
   * Replaced wholesale on each successful load, as is coursewares below.
   */
  private var unitModules = arrayListOf<Textbook2>()
  private var coursewares = arrayListOf<Courseware2>()

  companion object {
    fun newInstance(schoolbook: Textbook, textbook: Course2, textbookByUnitContainerActivity: TextbookByUnitContainerActivity): UnitTextFragment =
        UnitTextFragment().apply {
          // parentActivity is not stored in the arguments bundle, unlike schoolbook and textbook;
          // onViewReady also takes it from the host activity when that is possible.
          parentActivity = textbookByUnitContainerActivity
          arguments = bundleOf(
              "schoolbook" to schoolbook,
              "textbook" to textbook
          )
        }
  }

  override fun onViewReady() {
    super.onViewReady()
    // Both casts expect the keys written by newInstance.
    textbook = arguments.getSerializable("textbook") as Course2
    schoolbook = arguments.getSerializable("schoolbook") as Textbook
    (activity as? TextbookByUnitContainerActivity)?.let { parentActivity = it }
    swipeRefreshLayout.setOnRefreshListener(this)

    // Posting waits until the layout is attached. Setting isRefreshing from code does not call the
    // listener, so onRefresh is called by hand to do the first load.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun fetchAnswerSheets(): Observable<ArrayList<PaperSubmission>> {
    val request = AnswerSheetList()
    request.buildMultipartBuilder()
        .withSchoolbook(schoolbook)
        .withTextbook(textbook)
        .withLatest(true)
    return userBaseActivity.executeRequest(request)
  }

  private fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
    val request = SchoolbookCoursewaresRequest()
    request.buildMultipartBuilder()
        .withSchoolbook(schoolbook)
        .withTextbook(textbook)
    return userBaseActivity.executeRequest(request)
  }

  /**
   * Unlike the other two requests, this one is filtered by schoolbook only.
   */
  private fun fetchUnitModules(): Observable<ArrayList<Textbook2>> {
    val request = SchoolbookUnitModuleList()
    request.buildMultipartBuilder()
        .withSchoolbook(schoolbook)

    return userBaseActivity.executeRequest(request)
  }

  private fun loadData() {
    fetchUnitModules()
        .flatMap { unitModules ->
          this.unitModules = unitModules
          // The zip waits for both requests. Its string result is unused, because the lambda's
          // field assignments are what populatePager reads.
          Observable.zip(
              fetchAnswerSheets(),
              fetchCoursewares(),
              BiFunction<ArrayList<PaperSubmission>, ArrayList<Courseware2>, String> { answerSheets, coursewares ->
                this.answerSheets = answerSheets
                this.coursewares = coursewares
                "OK"
              })
        }
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
        .subscribe(
            { populatePager() },
            { userBaseActivity.alertError(it) }
        )
  }

  fun populatePager() {
    // associateBy keeps the last sheet for each testPaperId, so two sheets for paper 7 yield one
    // entry and the count reflects distinct papers.
    val answerSheetsMapping = answerSheets.associateBy { it.testPaperId }

    // For "unit_text" lookups only the courseware count is updated.
    if (textbook.lookupBy != "unit_text") {
      parentActivity.countIndicator().setAnswerSheetCount(answerSheetsMapping.size)
    }

    parentActivity.countIndicator().setCoursewareCount(coursewares.size)

    // Filled as a side effect of the filter below and keyed by unit id across all modules, not per
    // module.
    val coursewareMappings = hashMapOf<Long, ArrayList<Courseware2>>()
    // Keep only unit modules whose unit tags match at least one courseware, collecting coursewares per unit id
    val displayUnitModules = unitModules.filter { unitModule ->
      var showUnitModule = false
      // Maps each tag to the ids of units carrying it; units 1 (tags a, b) and 2 (tag a) give
      // a→[1, 2], b→[1].
      val unitTagsMapping = unitModule.units
          .flatMap { unit -> unit.tagList.map { unitTag -> unitTag to unit.id } }
          .groupBy({ it.first }, { it.second })

      // A courseware is added once to each unit it shares a tag with. If there are no
      // coursewares, no module is shown and the pager is empty.
      coursewares.forEach { courseware ->
        courseware.tagList.forEach { unitTag ->
          unitTagsMapping[unitTag]?.forEach { unitId ->
            val coursewareList = coursewareMappings.getOrPut(unitId) { arrayListOf() }
            // With the mapping above, a courseware tagged a and b reaches unit 1 twice and unit 2
            // once; this check keeps one copy in each list.
            if (courseware !in coursewareList) coursewareList.add(courseware)
            showUnitModule = true
          }
        }
      }
      // A module is kept only if at least one courseware matched one of its unit tags.
      showUnitModule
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
    // A fresh adapter on every refresh rebuilds all pages from the new maps.
    viewPager.adapter = UnitPagerAdapter(fragmentManager, displayUnitModules, answerSheetsMapping, coursewareMappings, textbook)
    viewPager.adapter?.notifyDataSetChanged()
    // ViewPager clamps the index, so a shorter module list after a refresh still shows a valid
    // page.
    viewPager.setCurrentItem(currentPage)
  }

  override fun onRefresh() {
    loadData()
  }

  inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<Textbook2>,
                               private val answerSheetMapping: Map<Long, PaperSubmission>,
                               private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
                               private val textbook: Course2) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
      val unitModuleIds = unitModules[position].units.map { it.id }

      // Narrows the shared map to this page's unit ids so each page sees only its own coursewares.
      val unitCoursewaresMapping = coursewaresMapping
          .filter { it.key in unitModuleIds }

      return UnitModuleFragment.Factory.newInstance(unitModules[position], answerSheetMapping, unitCoursewaresMapping) {
        openCourseware(it)
      }
    }

    override fun getCount(): Int {
      return unitModules.size
    }

    override fun getPageTitle(position: Int): CharSequence {
      return unitModules[position].name
    }

    fun openCourseware(courseware: Courseware2) {
      // The submission is looked up by the courseware's id and is null when there is no entry.
      val submission = answerSheetMapping[courseware.id]
      startCourseware(courseware, schoolbook, null, submission)
    }
  }
}
