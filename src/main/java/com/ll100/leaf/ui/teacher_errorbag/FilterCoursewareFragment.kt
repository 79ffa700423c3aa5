/*
 * Shows a courseware filter for one schoolbook as a tree of unit modules, then units, then
 * coursewares, with any preselection passed in through the arguments marked. A refresh first loads
 * the modules, stores them, then requests coursewares for those modules, and on the main thread
 * rebuilds the shared items list that the FilterAdapter draws. The chosen module, unit and
 * courseware are readable from outside but set only from the arguments.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

import java.util.LinkedList
import com.ll100.leaf.ui.teacher_errorbag.UnitModuleItem as ModuleEntity
import com.ll100.leaf.ui.teacher_errorbag.UnitItem as UnitEntity
import com.ll100.leaf.ui.teacher_errorbag.CoursewareSelectItem as CoursewareEntity

@Version(R.layout.fragment_teacher_filter_courseware)
class FilterCoursewareFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var adapter: FilterAdapter
    lateinit var schoolbook: Schoolbook
    var unitModule: Textbook2? = null
    private set
    var unit: Unit2? = null
    private set
    var courseware: Courseware2? = null
    private set

    var modules = LinkedList<Textbook2>()
    private set
    var coursewares = LinkedList<Courseware2>()
    private set
    var items = LinkedList<MultiItemEntity>()
    private set

    override fun onViewReady() {
        super.onViewReady()

        // The schoolbook is required and is cast directly. The other three arguments use a safe
        // cast, so a missing key becomes null.
        schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
        unitModule = arguments.getSerializable("unitModule") as? Textbook2
        unit = arguments.getSerializable("unit") as? Unit2
        courseware = arguments.getSerializable("courseware") as? Courseware2

        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        // The adapter receives the items list itself, so onRefresh refills it in place and then
        // notifies.
        adapter = FilterAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting defers the first load until the layout is attached, so the refresh spinner can
        // show before the request starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // The order matters: modules are copied into this.modules before loadCoursewares is
        // called, because its request is built immediately from that list.
        loadModules().flatMap { modules ->
            this.modules.clear()
            this.modules.addAll(modules)
            loadCoursewares()
        }.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({ coursewares ->
            this.coursewares.clear()
            this.coursewares.addAll(coursewares)

            items.clear()

            // Only modules go into items at the top level. Units and coursewares become sub-items
            // and appear only when expanded. Each level is flagged when its id equals the matching
            // preselected value.
            modules.forEach { module ->
                val moduleItem = ModuleEntity(module, unitModule?.id == module.id)
                module.units.forEach { unit ->
                    val unitItem = UnitEntity(unit, this.unit?.id == unit.id)
                    coursewares.forEach { courseware ->
                        if (courseware.errorbagUnitId != null && courseware.errorbagUnitId == unit.id) {
                            unitItem.addSubItem(CoursewareEntity(courseware, this.courseware?.id == courseware.id))
                        }
                    }
                    moduleItem.addSubItem(unitItem)
                }
                items.add(moduleItem)
            }

            adapter.notifyDataSetChanged()
        }, {
            userBaseActivity.alertError(it)
        })
    }

    fun loadCoursewares(): Observable<List<Courseware2>> {
        // The request covers this schoolbook, the currently stored modules, and the type
        // "TestPaper".
        return userBaseActivity.executeRequest(SchoolbookCoursewaresRequest().apply {
            buildMultipartBuilder().withSchoolbook(schoolbook).withUnitModules(modules).withType("TestPaper")
        })
    }

    fun loadModules(): Observable<List<Textbook2>> {
        return userBaseActivity.executeRequest(SchoolbookUnitModuleList().apply {
            buildMultipartBuilder().withSchoolbook(schoolbook)
        })
    }

    companion object Companion {
        fun newInstance(schoolbook: Schoolbook, unitModule: Textbook2?, unit: Unit2?, courseware: Courseware2?): FilterCoursewareFragment {
            val fragment = FilterCoursewareFragment()
            // The keys must match those read in onViewReady. Each value is stored in the bundle as
            // a Serializable.
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "unitModule" to unitModule, "unit" to unit, "courseware" to courseware)
            return fragment
        }
    }
}
