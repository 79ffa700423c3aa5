/*
 * Shows one textbook's units as a grouped list. newInstance packs the textbook and two id-keyed
 * maps into the fragment arguments and keeps the click callback as a field. onViewReady reads
 * these back and hands them to UnitGroupAdapter. The callback is not stored in the bundle, so a
 * fragment recreated from its arguments keeps the empty default and ignores clicks.
 */
package com.ll100.leaf.ui.teacher_study

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import kotterknife.bindView as bind
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.Textbook2 as UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@Version(R.layout.fragment_study_unit_module)
class UnitModuleFragment: BaseFragment() {
  companion object {
    fun newInstance(unitModule: UnitModule, coursewaresMapping: Map<Long, ArrayList<Courseware>>, homeworkMapping: Map<Long, List<Homework>>, onItemClick: (Courseware) -> Unit) = UnitModuleFragment().apply {
      arguments = bundleOf(
          "unitModule" to unitModule,
          "coursewaresMapping" to coursewaresMapping as Serializable,
          "homeworkMapping" to homeworkMapping as Serializable
      )
      this.onItemClick = onItemClick
    }
  }

  val recyclerView : RecyclerView by bind(R.id.list)
  private var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
  private var homeworkMapping = HashMap<Long, List<Homework>>()


  internal var onItemClick: (Courseware) -> Unit = {}
  internal lateinit var unitModule: UnitModule

  @SuppressLint("CheckResult")
  override fun onViewReady() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    unitModule = arguments.getSerializable("unitModule") as UnitModule
    coursewaresMapping = arguments.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
    homeworkMapping = arguments.getSerializable("homeworkMapping") as HashMap<Long, List<Homework>>

    // Build the adapter on the main thread
    Observable
        .just("OK")
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          val units = unitModule.units
          // The adapter's callback also receives the unit, but only the courseware is passed on to
          // onItemClick.
          recyclerView.adapter = UnitGroupAdapter.create(units, coursewaresMapping, homeworkMapping, { courseware, unit ->
            onItemClick(courseware)
          }, userBaseActivity)
          recyclerView.adapter!!.notifyDataSetChanged()
        }, {
          // Errors raised while building the adapter are shown through userBaseActivity rather
          // than thrown.
          userBaseActivity.alertError(it)
        })
  }
}
