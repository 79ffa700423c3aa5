package com.ll100.leaf.ui.teacher_errorbag

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf

/**
 * One tab of TeacherErrorbagActivity: the errorbag question counts of its schoolbook, by unit module
 * or by textbook.
 */
class QuestionStatFragment : Fragment() {
    lateinit var parentActivity: TeacherErrorbagActivity
    val byUnitModule: Boolean get() = arguments!!.getBoolean("byUnitModule")
    private var listView: ListView? = null
    private var shownSchoolbook: Textbook? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fragment the system recreates after a rotation skips newInstance, so the host is taken here too.
        parentActivity = activity as TeacherErrorbagActivity
        listView = ListView(inflater.context)
        reloadData()
        return listView!!
    }

    // The activity reloads only the tab on screen when another schoolbook is picked; this tab catches up when shown.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && listView != null && shownSchoolbook != parentActivity.filterSchoolbook) reloadData()
    }

    fun reloadData() {
        val schoolbook = parentActivity.filterSchoolbook
        shownSchoolbook = schoolbook
        val rows: Observable<List<String>> = if (byUnitModule) {
            parentActivity.executeRequest(ErrorbagStatByUnitModulesRequest().apply { buildMultipartBuilder().schoolbook(schoolbook) })
                    .map { modules -> modules.map { "${it.name}  ${it.errorbagQuestionsCount}" } }
        } else {
            parentActivity.executeRequest(ErrorbagStatByTextbooksRequest().apply { buildMultipartBuilder().schoolbook(schoolbook) })
                    .map { textbooks -> textbooks.map { "${it.name}  ${it.errorbagQuestionsCount}" } }
        }
        rows.observeOn(AndroidSchedulers.mainThread()).subscribe({
            listView?.adapter = ArrayAdapter(parentActivity, android.R.layout.simple_list_item_1, it)
        }, {
            parentActivity.alertError(it)
        })
    }

    companion object {
        fun newInstance(activity: TeacherErrorbagActivity, byUnitModule: Boolean): QuestionStatFragment {
            return QuestionStatFragment().also {
                it.parentActivity = activity
                it.arguments = bundleOf("byUnitModule" to byUnitModule)
            }
        }
    }
}
