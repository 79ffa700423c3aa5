/*
 * Lists the error-bag units of one schoolbook and turns the units the user ticks into a new exam.
 * setSchoolbook, or a pull on the list, triggers onRefresh, which requests the units and copies
 * the result into errorUnits, the list shared with the adapter. The adapter reports the ticked ids
 * through updateSelection, which enables the floating button and, depending on type, attaches
 * createStrengthenExam or createRedoExam. Both of these create an exam from selectedIds, open
 * ExamPageActivity with the result and finish the host activity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ErrorbagStatByTextbooksRequest
import com.ll100.leaf.client.ErrorbagStrengthenExamsRequest
import com.ll100.leaf.client.RedoExamsRequest
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamTestFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.internals.AnkoInternals

@Version(R.layout.fragment_errorbag_unit_module)
class ErrorbagComprehensiveFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener
{
    // bindView looks each view up on first access, so these can be used only once the fragment's
    // view exists.
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.error_unit_module_refresh_layout)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.fab_submit)

    // Read from the arguments in onFirstViewCreated; it decides which exam request the floating
    // button sends.
    lateinit var type: String
    private var adapter: TextbookSelectAdapter? = null
    // Null until onFirstViewCreated or setSchoolbook sets it; every request reads it with !!.
    private var schoolbook: Textbook? = null

    // Replaced in full on each selection change, never merged, and read by both exam-creating
    // methods as the courseware ids.
    private var selectedIds = ArrayList<Long>()

    // Owned here and handed by reference to the adapter, so its contents are changed in place.
    private val errorUnits : ArrayList<Course2> = ArrayList()

    override fun onFirstViewCreated() {
        // Both arguments are read without null checks, so newInstance must be used to create this
        // fragment.
        type = arguments.getString("type")
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
    }

    override fun onViewReady() {
        // A pull on the list reaches onRefresh through this listener.
        swipeRefreshLayout.setOnRefreshListener(this)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter holds this same errorUnits list, so setErrorUnits changes it in place and
        // only notifies the adapter instead of replacing it.
        adapter = TextbookSelectAdapter({ updateSelection(it)}, errorUnits)
        floatingDraggableActionButton.visibility = View.VISIBLE

        recyclerView.adapter = adapter
    }

    override fun onRefresh() {
        val request = ErrorbagStatByTextbooksRequest()
        val builder = request.buildMultipartBuilder()
        // This requires setSchoolbook or the "schoolbook" argument to have run first. A missing
        // schoolbook throws here.
        builder.schoolbook(schoolbook!!)
        // On success, setErrorUnits runs on the main thread, and its refreshUnits stops the
        // spinner.
        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { setErrorUnits(it)
                }, {
                    // On failure the spinner is reset here, so the user can pull to refresh again.
                    swipeRefreshLayout.isRefreshing = false
                    userBaseActivity.alertError(it)
                })
    }

    // The server result replaces the whole list, so an empty result clears every unit.
    private fun setErrorUnits(list: kotlin.collections.List<Course2>) {
        errorUnits.clear()
        errorUnits.addAll(list)
        refreshUnits()
    }

    fun refreshUnits() {
        // This can be reached from the request callback, so it hops to the UI thread before it
        // touches the spinner and the adapter.
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            // adapter is set only in onViewReady, so a refresh that completes before that would
            // throw on this !!.
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun updateSelection(checkedIds: java.util.ArrayList<Long>) {
        // The ids are copied rather than the adapter's list being kept, so later changes the
        // adapter makes to checkedIds reach selectedIds only through the next call.
        selectedIds.clear()
        selectedIds.addAll(checkedIds)
        // The button is always visible, so an empty selection is shown by making it unclickable
        // and tinting it gray rather than hiding it.
        if (checkedIds.size > 0) {
            floatingDraggableActionButton.isClickable = true
            // Only the types "strengthen" and "redo" attach a click listener. Any other type
            // leaves the button clickable with no listener set here.
            if (type == "strengthen") {
                floatingDraggableActionButton.setOnClickListener { createStrengthenExam() }
            } else if (type == "redo") {
                floatingDraggableActionButton.setOnClickListener { createRedoExam() }
            }
            floatingDraggableActionButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.student_theme))
        } else {
            // The listener from the last non-empty selection stays attached; turning clickable off
            // is what stops an empty selection from creating an exam.
            floatingDraggableActionButton.isClickable = false
            floatingDraggableActionButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.light_gray))
        }
    }

    fun setSchoolbook(schoolbook: Textbook) {
        this.schoolbook = schoolbook
        // Posting delays the refresh until the layout is attached, so the spinner can show before
        // the request starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    companion object {

        /**
         * 练习
         */
        fun newInstance(schoolbook: Textbook, type: String): ErrorbagComprehensiveFragment {
            // onFirstViewCreated reads only these arguments, so a fragment made elsewhere, or
            // recreated by the system, gets its schoolbook and type from this bundle.
            val fragment = ErrorbagComprehensiveFragment()
            val bundle = bundleOf("schoolbook" to schoolbook, "type" to type)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    // 用所选单元创建重做试卷,并从底部滑入打开试卷页
    private fun createRedoExam() {
        // The progress dialog is dismissed only on success. The error path shows an alert and
        // leaves the dialog to alertError.
        userBaseActivity.showProgress("正在创建新试卷...")
        // The heading is sent as null and the selected units as courseware ids; the schoolbook is
        // added on its own line below and throws there if it is still null.
        val request = RedoExamsRequest()
        val builder = request.buildMultipartBuilder()
                .setHeading(null)
                .setCoursewareIds(selectedIds)

        builder.setSchoolbook(schoolbook!!)

        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val baseActivity = userBaseActivity
                    // The exam returned by the request goes under "exam", with testing set to true
                    // and ExamTestFragment as the preview fragment class.
                    val pairs = arrayOf("schoolbook" to schoolbook, "exam" to it, "testing" to true,
                            "previewFragmentClass" to ExamTestFragment::class.java)
                    val bundle = Bundle()
                    // 跳过值为空的参数
                    for (pair in pairs) {
                        // The pairs array mixes nullable values, such as schoolbook, so each entry
                        // is checked and only non-null values are copied into the bundle.
                        if (pair.second != null) {
                            // bundleOf chooses the put method from the value's type, and its
                            // one-entry bundle is then merged into the outer one.
                            bundle.putAll(bundleOf(pair.first to pair.second!!))
                        }
                    }
                    // This flag, together with the bottom slide-in animation below, makes the exam
                    // page open and close from the bottom.
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    // createIntent with an empty array adds no extras of its own, so every extra
                    // comes from the bundle built above.
                    baseActivity.startActivity(AnkoInternals.createIntent(baseActivity, ExamPageActivity::class.java, arrayOf()).putExtras(bundle))
                    // An exit animation of 0 gives the outgoing activity no transition, so only
                    // the exam page's slide-in shows.
                    baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    userBaseActivity.dismissDialog()
                    // Closing the host activity after starting the exam page means the back key
                    // from the exam does not return to this unit list.
                    activity.finish()
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    // 用所选单元创建巩固试卷,并从底部滑入打开试卷页
    private fun createStrengthenExam() {
        // This matches createRedoExam except for the request type and the added "previewType"
        // extra.
        userBaseActivity.showProgress("正在创建新试卷...")
        val request = ErrorbagStrengthenExamsRequest()
        val builder = request.buildMultipartBuilder()
                .heading(null)
                .coursewareIds(selectedIds)

        // As in the redo path, a null schoolbook throws here, before the request is sent.
        builder.schoolbook(schoolbook!!)

        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val baseActivity = userBaseActivity
                    // The extras match the redo bundle, with "previewType" added; schoolbook may
                    // be null, which the loop below skips.
                    val pairs = arrayOf("schoolbook" to schoolbook, "exam" to it, "testing" to true, "previewType" to "Exam",
                            "previewFragmentClass" to ExamTestFragment::class.java)
                    val bundle = Bundle()
                    // 跳过值为空的参数
                    for (pair in pairs) {
                        if (pair.second != null) {
                            bundle.putAll(bundleOf(pair.first to pair.second!!))
                        }
                    }
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    baseActivity.startActivity(AnkoInternals.createIntent(baseActivity, ExamPageActivity::class.java, arrayOf()).putExtras(bundle))
                    baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    userBaseActivity.dismissDialog()
                    activity.finish()
                }, {
                    userBaseActivity.alertError(it)
                })
    }
}
