/*
 * Shows the courses of one schoolbook unit, grouped by their grouping label, so a teacher can pick
 * coursewares to publish to a class. Setup reads the class, the schoolbook, the preselected module
 * and unit ids and the current selection from the arguments, then fetches the schoolbook's unit
 * modules. When those arrive, the chosen ids are resolved against them. If both ids match, the
 * unit's course list is fetched and shown grouped; otherwise an empty view is shown. The filter
 * dialog and the refresh gesture both lead back into this resolve-then-load path, and every
 * adapter shares one selection list that is updated in place.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CoursewareListRequest2
import com.ll100.leaf.client.SchoolbookUnitModuleList
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult

import java.io.Serializable

@Version(value = R.layout.fragment_teacher_workathon_textbook_list)
class TextbookListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val filterContainer: RelativeLayout by bindView(R.id.filter_container)
    val filterTitleTextView: TextView by bindView(R.id.filter_title)
    val filterModuleTextView: TextView by bindView(R.id.filter_module)
    val filterUnitTextView: TextView by bindView(R.id.filter_unit)

    val emptyView: ImageView by bindView(R.id.empty_view)
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    lateinit var recyclerAdapterContainer: TextbookUnitGroupAdapter

    private lateinit var clazz: Grade2
    lateinit var schoolbook: Textbook
    /**
     * Shared by reference with every adapter built in loadTextbooks; it is replaced only in
     * onViewReady, and later changes go through setChoseCoursewares.
     */
    var choseCoursewares = ArrayList<MaterialSelection>()
        private set
    var selectedUnitModuleId: Long? = null
        private set
    var selectedUnitId: Long? = null
        private set

    lateinit var unitModules: List<Textbook2>

    override fun onViewReady() {
        clazz = arguments.getSerializable("clazz") as Grade2
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
        // Bundle.getLong returns 0 for a missing or null entry, so a null id given to newInstance
        // arrives here as 0 rather than null.
        selectedUnitModuleId = arguments.getLong("selectedUnitModuleId")
        selectedUnitId = arguments.getLong("selectedUnitId")
        choseCoursewares = arguments.getSerializable("choseCoursewares") as ArrayList<MaterialSelection>

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Pull-to-refresh stays off until applySelectedUnit resolves both a module and a unit.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setOnRefreshListener(this)

        loadUnitModules()
    }

    fun updateFilter(schoolbook: Textbook, selectedUnitModuleId: Long?, selectedUnitId: Long?) {
        this.schoolbook = schoolbook
        this.selectedUnitModuleId = selectedUnitModuleId
        this.selectedUnitId = selectedUnitId
        loadUnitModules()
    }

    fun loadUnitModules() {
        val request = SchoolbookUnitModuleList()
        request.buildMultipartBuilder().withSchoolbook(schoolbook)
        userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            unitModules = it
            applySelectedUnit()
            // The listener is attached only after the modules arrive, and the lambda reads the
            // selected ids at click time, so the dialog opens with the latest choice.
            filterContainer.setOnClickListener {
                startActivityForResult<PublishFilterDialog>(0,
                        "unitModules" to unitModules,
                        "selectedUnitModuleId" to selectedUnitModuleId,
                        "selectedUnitId" to selectedUnitId)
            }
        }, {
            userBaseActivity.handleError(it as Exception)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The dialog's answer is recognized when its result code equals filterRequestCode, not by
        // the request code 0 it was started with.
        if (resultCode == filterRequestCode) {
            // If data is null, both ids become null and the empty state follows; an extra that is
            // missing gives -1.
            selectedUnitModuleId = data?.getLongExtra("selectedUnitModuleId", -1)
            selectedUnitId = data?.getLongExtra("selectedUnitId", -1)
            applySelectedUnit()
        }
    }

    /**
     * Needs unitModules to be loaded first, because that property is lateinit and is read here
     * straight away. The unit must be found inside the matched module; a matching unit id alone is
     * not enough.
     */
    private fun applySelectedUnit() {
        val filterModule = unitModules.find { it.id == selectedUnitModuleId }
        val filterUnit = filterModule?.units?.find { it.id == selectedUnitId }

        if (filterModule == null || filterUnit == null) {
            filterTitleTextView.visibility = View.VISIBLE
            filterModuleTextView.text = ""
            filterUnitTextView.text = ""
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            swipeRefreshLayout.isEnabled = false
        } else {
            filterTitleTextView.visibility = View.GONE
            filterModuleTextView.text = filterModule.name
            filterUnitTextView.text = filterUnit.name
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            swipeRefreshLayout.isEnabled = true

            // Posting defers showing the spinner and starting the load to a later main-thread
            // message, after the current layout pass.
            swipeRefreshLayout.post {
                swipeRefreshLayout.isRefreshing = true
                loadTextbooks()
            }
        }
    }

    fun loadTextbooks() {
        // Resolves the module and unit again because onRefresh calls this directly; if either no
        // longer matches, no request is made.
        val filterModule = unitModules.find { it.id == selectedUnitModuleId } ?: return
        val filterUnit = filterModule.units?.find { it.id == selectedUnitId } ?: return
        val request = CoursewareListRequest2()
        request.buildMultipartBuilder().withClazz(clazz).withSchoolbook(schoolbook).withCategory("any").withUnit(filterUnit)
        userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Refreshing is cleared on success and on error.
            swipeRefreshLayout.isRefreshing = false
            // Textbooks without a grouping are collected under a shared fallback group
            val groupedTextbook = it.groupBy { textbook -> textbook.grouping ?: "其它" }
            // Opens the courseware list for the tapped course and hands over the current filter
            // and the shared selection list.
            val onItemClick: (Course2) -> Unit = {
                userBaseActivity.startActivityForResult(intentFor<PublishTextbookCoursewareListActivity>(
                        "clazz" to clazz,
                        "schoolbook" to schoolbook,
                        "filterModule" to filterModule,
                        "filterUnit" to filterUnit,
                        "textbook" to it,
                        "choseCoursewares" to choseCoursewares), 0)
            }
            // Each successful load builds a new adapter, which replaces the previous one and its
            // groups.
            recyclerAdapterContainer = TextbookUnitGroupAdapter(groupedTextbook,  choseCoursewares, onItemClick)
            recyclerView.adapter = recyclerAdapterContainer
        }, {
            swipeRefreshLayout.isRefreshing = false
            userBaseActivity.handleError(it as Exception)
        })
    }

    /**
     * Copies into the existing list instead of reassigning it, so every adapter that holds that
     * list sees the new selection. It throws if no load has created recyclerAdapterContainer yet.
     */
    fun setChoseCoursewares(choseCoursewares: ArrayList<MaterialSelection>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerAdapterContainer.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadTextbooks()
    }

    companion object {
        fun newInstance(clazz: Grade2, schoolbook: Textbook, selectedUnitModuleId: Long?,
                        selectedUnitId: Long?, choseCoursewares: List<MaterialSelection>): TextbookListFragment {
            val fragment = TextbookListFragment()
            // The selection is stored as a Serializable and read back as an ArrayList in
            // onViewReady.
            fragment.arguments = bundleOf(
                    "clazz" to clazz,
                    "schoolbook" to schoolbook,
                    "selectedUnitModuleId" to selectedUnitModuleId,
                    "selectedUnitId" to selectedUnitId,
                    "choseCoursewares" to choseCoursewares as Serializable)
            return fragment
        }

        // Result code that marks a returned filter selection
        val filterRequestCode: Int = 100
    }
}
