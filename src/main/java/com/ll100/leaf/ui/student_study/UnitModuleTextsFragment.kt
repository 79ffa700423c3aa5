/*
 * A fragment that lists a unit module's units with their unit texts, built from arguments packed
 * by newInstance. onViewReady reads the module, a mapping keyed by Long and the unit texts from
 * the bundle. It then sets a UnitTextGroupAdapter on the main thread. A tapped unit text is passed
 * to onItemClick.
 */
package com.ll100.leaf.ui.student_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@Version(R.layout.fragment_study_unit_module)
class UnitModuleTextsFragment : BaseFragment() {
    val recyclerView by bindView<RecyclerView>(R.id.list)
    lateinit var unitModule: Textbook2
    private var coursewaresMapping: HashMap<Long, ArrayList<Courseware2>> = HashMap()
    var unitTexts: List<Courseware> = mutableListOf()
        private set

    override fun onViewReady() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        unitModule = arguments.getSerializable("unitModule") as Textbook2
        // The mapping must be a HashMap at runtime, because it is cast back to one here. The
        // element types are not checked by the cast.
        coursewaresMapping = arguments.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware2>>
        unitTexts = arguments.getSerializable("unitText") as List<Courseware>
        // Emitting a single value and observing it on the main thread runs the adapter setup as a
        // posted main-thread task rather than inline.
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    // The units are copied into a mutable list for the adapter, and the click's
                    // second argument is ignored.
                    recyclerView.adapter =  UnitTextGroupAdapter.create(unitModule.units.toMutableList(), { unitText, _ ->
                        onItemClick(unitText)
                    },unitTexts, userBaseActivity)
                    recyclerView.adapter!!.notifyDataSetChanged()
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    /**
     * The callback is not stored in the arguments. A fragment rebuilt by the system from its
     * bundle keeps this empty default, so taps on its rows do nothing.
     */
    var onItemClick: (Courseware) -> Unit = {}

    companion object {
        fun newInstance(
                unitModule: Textbook2,
                coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
                unitTexts: List<Courseware>,
                onItemClick: (Courseware) -> Unit): UnitModuleTextsFragment {
            val fragment = UnitModuleTextsFragment()
            // The data goes into the bundle, while the click callback is set on this instance
            // only.
            fragment.arguments = bundleOf(
                    "unitModule" to unitModule,
                    "coursewaresMapping" to coursewaresMapping as Serializable,
                    "unitText" to unitTexts as Serializable)
            fragment.onItemClick = onItemClick
            return fragment
        }
    }
}
