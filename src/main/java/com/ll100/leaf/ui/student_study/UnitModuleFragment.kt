package com.ll100.leaf.ui.student_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.e_2
import io.reactivex.functions.Consumer
import java.io.Serializable
import org.jetbrains.anko.bundleOf
import viewfinder.find

@Version(R.layout.fragment_study_unit_module)
class UnitModuleFragment : BaseFragment() {

  companion object Factory {

    fun newInstance(
      unitModule: UnitModule,
      answerSheetMapping: Map<Long, AnswerSheet>,
      coursewaresMapping: Map<Long, ArrayList<Courseware>>,
      onItemClick: (Courseware) -> Unit
    ): UnitModuleFragment {
      val fragment = UnitModuleFragment()
      // The maps are cast to Serializable to fit the bundle; the receiver casts them back, so the
      // runtime map type must match what it expects.
      fragment.arguments = bundleOf(
        "unitModule" to unitModule,
        "answerSheetMapping" to answerSheetMapping as Serializable,
        "coursewaresMapping" to coursewaresMapping as Serializable
      )
      // The callback is kept in a field, not the bundle, so a fragment re-created by the system
      // lacks it and clicks on it fail.
      fragment.onItemClick = onItemClick
      return fragment
    }
  }

  lateinit var unitModule: UnitModule
  var answerSheetMapping: Map<Long, AnswerSheet> = HashMap()
  var coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = HashMap()

  lateinit var onItemClick: (Courseware) -> Unit

  val recyclerView by find<RecyclerView>(R.id.list)

  override fun onViewReady() {
    recyclerView.layoutManager = LinearLayoutManager(activity)

    unitModule = arguments.getSerializable("unitModule") as UnitModule
    answerSheetMapping = arguments.getSerializable("answerSheetMapping") as Map<Long, AnswerSheet>
    // The cast to HashMap fails at runtime if the caller passed any other Map implementation.
    coursewaresMapping = arguments.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
    // Posts the adapter setup onto the main thread as a separate step rather than setting it
    // inside this call.
    e_2.b("OK").a(AndroidSchedulers.mainThread()).a(Consumer {
      recyclerView.adapter = CoursewareGroupAdapter.create(
        unitModule.units,
        { courseware, _ ->
          onItemClick(courseware)
        },
        answerSheetMapping,
        coursewaresMapping,
        userBaseActivity
      )
      recyclerView.adapter.notifyDataSetChanged()
    }, Consumer { e ->
      userBaseActivity.alertError(e)
    })
  }

}
