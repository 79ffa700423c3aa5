/*
 * Shows the units of one unit module as a list of courseware groups and hands clicked coursewares
 * to a callback. The factory stores the module and both id-keyed maps in the arguments bundle and
 * keeps the callback in a field. onViewReady reads the bundle back and installs a
 * CoursewareGroupAdapter built from the units, the maps and the click forwarding.
 */
package com.ll100.leaf.ui.student_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.io.Serializable
import org.jetbrains.anko.bundleOf
import kotterknife.bindView

@Version(R.layout.fragment_study_unit_module)
class UnitModuleFragment : BaseFragment() {

  companion object Factory {

    fun newInstance(
      unitModule: Textbook2,
      answerSheetMapping: Map<Long, PaperSubmission>,
      coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
      onItemClick: (Courseware2) -> Unit
    ): UnitModuleFragment {
      val fragment = UnitModuleFragment()
      fragment.arguments = bundleOf(
        "unitModule" to unitModule,
        "answerSheetMapping" to answerSheetMapping as Serializable,
        "coursewaresMapping" to coursewaresMapping as Serializable
      )
      // The callback is kept in a field, not the bundle, so a fragment re-created by the system
      // lacks it and clicks on it do nothing.
      fragment.onItemClick = onItemClick
      return fragment
    }
  }

  lateinit var unitModule: Textbook2
  var answerSheetMapping: Map<Long, PaperSubmission> = HashMap()
  var coursewaresMapping: HashMap<Long, ArrayList<Courseware2>> = HashMap()

  /**
   * The default is a no-op, so clicks are ignored unless the factory supplied a callback.
   */
  var onItemClick: (Courseware2) -> Unit = {}

  val recyclerView by bindView<RecyclerView>(R.id.list)

  override fun onViewReady() {
    recyclerView.layoutManager = LinearLayoutManager(activity)

    unitModule = arguments.getSerializable("unitModule") as Textbook2
    answerSheetMapping = arguments.getSerializable("answerSheetMapping") as Map<Long, PaperSubmission>
    coursewaresMapping = arguments.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware2>>
    // The adapter is set in a separate pass on the main thread instead of directly. Any exception
    // thrown while building it reaches the error consumer and is shown through alertError.
    Observable.just("OK").observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      recyclerView.adapter = CoursewareGroupAdapter.create(
        unitModule.units,
        { courseware, _ ->
          onItemClick(courseware)
        },
        answerSheetMapping,
        coursewaresMapping,
        userBaseActivity
      )
      recyclerView.adapter!!.notifyDataSetChanged()
    }, Consumer { e ->
      userBaseActivity.alertError(e)
    })
  }

}
