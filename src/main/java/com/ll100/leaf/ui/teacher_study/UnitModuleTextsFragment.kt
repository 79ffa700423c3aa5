/*
 * Shows the unit texts of one unit module, grouped by unit, in a RecyclerView. newInstance packs
 * the module, the texts and both mappings into the arguments bundle and keeps the click callback
 * in a field. onViewReady reads the arguments back into the fields. A one-item Observable on the
 * main thread then builds a UnitTextGroupAdapter from the module's units, the texts, both mappings
 * and the hosting activity. A tapped unit text reaches onItemClick.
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
import com.ll100.leaf.model.Courseware as UnitText
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@Version(R.layout.fragment_study_unit_module)
class UnitModuleTextsFragment: BaseFragment() {
  companion object {
    fun newInstance(
        unitModule: UnitModule,
        unitTexts: List<UnitText>,
        coursewaresMapping: Map<Long, ArrayList<Courseware>>,
        homeworkMapping: Map<Long, List<Homework>>,
        onItemClick: (UnitText) -> Unit) = UnitModuleTextsFragment().apply {
      // unitTexts is stored under the key "unitText", and onViewReady must read it with that same
      // key. Both maps are read back as HashMap, so callers must pass HashMaps.
      arguments = bundleOf(
          "unitModule" to unitModule,
          "coursewaresMapping" to coursewaresMapping as Serializable,
          "unitText" to unitTexts as Serializable,
          "homeworkMapping" to homeworkMapping as Serializable
      )
      // The click callback lives only in this field, not in the arguments bundle. Only instances
      // built by newInstance have it set.
      this.onItemClick = onItemClick
    }
  }

  /**
   * Set from the arguments at the start of onViewReady; reading it before then throws, because
   * lateinit is not yet set.
   */
  internal lateinit var unitModule: UnitModule
  val recyclerView : RecyclerView by bind(R.id.list)
  /**
   * By default a tap does nothing, so a fragment rebuilt from its bundle alone ignores taps.
   */
  internal var onItemClick: (UnitText) -> Unit = {}
  /**
   * These three start empty and are overwritten from the arguments in onViewReady, before the
   * adapter reads them.
   */
  var unitTexts: List<UnitText> = arrayListOf()
  var homeworkMapping = HashMap<Long, Homework>()
  var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()


  @SuppressLint("CheckResult")
  override fun onViewReady() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    unitModule = arguments.getSerializable("unitModule") as UnitModule
    // All arguments are read before the observable is subscribed, so the adapter block sees the
    // filled fields.
    unitTexts = arguments.getSerializable("unitText") as List<UnitText>
    // The generic types in these casts are not checked at runtime, so a mismatched element type
    // shows up only when an element is used.
    coursewaresMapping = arguments.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
    homeworkMapping = arguments.getSerializable("homeworkMapping") as HashMap<Long, Homework>


    // Build the adapter on the main thread
    Observable
        .just("OK")
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // The adapter factory takes a mutable copy of the module's units.
          val units = unitModule.units.toMutableList()
          // Only the UnitText half of the click pair is forwarded. The second value is ignored.
          recyclerView.adapter = UnitTextGroupAdapter.create(units, { unitText, _ ->
            onItemClick(unitText)
          }, unitTexts, coursewaresMapping, homeworkMapping, userBaseActivity)
          recyclerView.adapter!!.notifyDataSetChanged()
        }, {
          // Errors thrown while creating the adapter are reported through alertError, so the
          // fragment keeps running.
          userBaseActivity.alertError(it)
        })
  }
}
