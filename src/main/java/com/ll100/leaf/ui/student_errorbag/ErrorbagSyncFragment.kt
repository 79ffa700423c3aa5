/*
 * Lists a textbook's units with their error-bag counts and turns the units the student picks into
 * a new exam. The textbook comes from the fragment arguments or from setSchoolbook, which shows
 * the spinner and calls onRefresh. onRefresh fetches the Textbook2 rows, and updateItems and
 * refreshList put them into the list the adapter shares. The adapter reports each change of
 * selection to updateActionButton, which copies the ids and arms the floating button. A tap then
 * calls createStrengthenExam or createRedoExam, chosen by the type argument; each posts the ids
 * and textbook, opens ExamPageActivity with the returned exam and finishes the host activity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ErrorbagStatByUnitModulesRequest
import com.ll100.leaf.client.ErrorbagStrengthenExamsRequest
import com.ll100.leaf.client.RedoExamsRequest
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamTestFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_errorbag_unit_module)
class ErrorbagSyncFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * These views are looked up from the fragment's view on first access, so they can only be used
     * once that view exists.
     */
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.error_unit_module_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.list)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.fab_submit)

    /**
     * The only list instance the adapter ever sees; it is never reassigned.
     */
    private val items: ArrayList<Textbook2> = ArrayList()
    /**
     * Every request below dereferences this with !!, so it must be set before a refresh or a tap
     * on the button.
     */
    private var schoolbook: Textbook? = null
    private var adapter: UnitModuleSelectAdapter? = null
    /**
     * Read in updateActionButton, so it must be assigned before the adapter first reports a
     * selection; reading a lateinit before that throws.
     */
    lateinit var type: String
    /**
     * The ids the adapter last reported; the exam builders read it when the button is tapped, not
     * when units are selected.
     */
    private var selectedIds: ArrayList<Long> = ArrayList()

    override fun onFirstViewCreated() {
        // Both arguments are set by newInstance; a fragment built another way lacks them.
        type = arguments.getString("type")
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
    }

    override fun onViewReady() {
        swipeRefreshLayout?.setOnRefreshListener(this)
        recyclerView?.layoutManager = LinearLayoutManager(this.activity)
        // The adapter gets updateActionButton as its selection callback and the items list by
        // reference.
        adapter = UnitModuleSelectAdapter(this@ErrorbagSyncFragment::updateActionButton, items)
        // The button is visible from the start; only updateActionButton sets whether it is
        // clickable and how it is tinted.
        floatingDraggableActionButton.setVisibility(View.VISIBLE)
        recyclerView.adapter = adapter
    }

    override fun onRefresh() {
        userBaseActivity
                .let { activity ->
                    val request = ErrorbagStatByUnitModulesRequest()
                    // Requires schoolbook to be set; a null value throws here before any request
                    // is sent.
                    request.buildMultipartBuilder()
                            .schoolbook(schoolbook!!)

                    // On success the spinner is stopped later, in refreshList via updateItems; on
                    // error it is stopped here, because updateItems is never reached.
                    activity.executeRequest(request)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ selectionStates ->
                                this@ErrorbagSyncFragment.updateItems(selectionStates)
                            }, {
                                swipeRefreshLayout?.isRefreshing = false
                                activity.alertError(it)
                            })
                }
    }

    private fun updateItems(list: List<Textbook2>) {
        // The adapter holds this same list instance, so it is cleared and refilled in place
        // instead of replaced.
        items.clear()
        items.addAll(list)
        refreshList()
    }

    fun refreshList() {
        // Stops the spinner and redraws on the UI thread whichever thread delivers the result.
        userBaseActivity.runOnUiThread {
            swipeRefreshLayout?.isRefreshing = false
            // adapter is created in onViewReady, so this must not run before that.
            adapter!!.notifyDataSetChanged()
        }
    }

    // The submit button is only active while at least one unit is selected
    private fun updateActionButton(test2s: ArrayList<Long>) {
        // The list is copied rather than kept, so later changes to the adapter's list do not
        // affect the ids sent with an exam request.
        selectedIds.clear()
        selectedIds.addAll(test2s)
        // Example: selecting units 3 and 7 reports [3, 7], so size 2 makes the button clickable
        // and theme-coloured; clearing both reports [] and turns it light grey and not clickable.
        if (test2s.size > 0) {
            floatingDraggableActionButton.isClickable = true
            // Only "strengthen" and "redo" attach a click action; any other type leaves the button
            // clickable with no listener set here.
            if (type == "strengthen") {
                // setOnClickListener replaces any earlier listener, so repeated selections never
                // stack handlers.
                floatingDraggableActionButton.setOnClickListener {
                    createStrengthenExam() }
            } else if (type == "redo") {
                floatingDraggableActionButton.setOnClickListener {
                    createRedoExam()
                }
            }
            floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.student_theme)
        } else {
            floatingDraggableActionButton.isClickable = false
            floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(activity, R.color.light_gray)
        }
    }

    /**
     * Reads swipeRefreshLayout directly, so the fragment's view must already exist when this is
     * called.
     */
    fun setSchoolbook(schoolbook: Textbook) {
        this.schoolbook = schoolbook
        // Posting defers the refresh until the layout is attached, so the spinner shows and
        // onRefresh runs on the UI thread.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun createRedoExam() {
        // The progress dialog stays up until the exam screen has been started.
        userBaseActivity.showProgress("正在创建新试卷...")
        val request = RedoExamsRequest()
        // No heading is sent; the exam is built from the selected unit ids and the textbook.
        request.buildMultipartBuilder()
                .setHeading(null)
                .setUnitIds(selectedIds)
                .setSchoolbook(schoolbook!!)
        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    userBaseActivity.startActivity(userBaseActivity.intentFor<ExamPageActivity>(
                            "schoolbook" to schoolbook,
                            "exam" to exam,
                            "testing" to true,
                            "previewFragmentClass" to ExamTestFragment::class.java,
                            "intentInBottomOutBottom" to true
                    ))
                    // The new screen slides in from the bottom, and the screen being left gets no
                    // exit animation.
                    userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    // The progress dialog is dismissed only on success; on failure only the error
                    // is shown.
                    userBaseActivity.dismissDialog()
                    // Closes the host screen so the new exam screen replaces it.
                    activity.finish()
                }, { t ->
                    userBaseActivity.alertError(t)
                })
    }

    private fun createStrengthenExam() {
        userBaseActivity.showProgress("正在创建新试卷...")
        val request = ErrorbagStrengthenExamsRequest()
        // Same request shape as createRedoExam, with the strengthen builder's method names.
        request.buildMultipartBuilder()
                .heading(null)
                .unitIds(selectedIds)
                .schoolbook(schoolbook!!)
        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    userBaseActivity.startActivity(userBaseActivity.intentFor<ExamPageActivity>(
                            "schoolbook" to schoolbook,
                            "exam" to exam,
                            "testing" to true,
                            "previewType" to "Exam",
                            "previewFragmentClass" to ExamTestFragment::class.java,
                            "intentInBottomOutBottom" to true
                    ))
                    userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    userBaseActivity.dismissDialog()
                    activity.finish()
                }, { t ->
                    userBaseActivity.alertError(t)
                })
    }


    companion object {
        fun newInstance(textbook: Textbook, type: String) : ErrorbagSyncFragment {
            val fragment = ErrorbagSyncFragment()
            // onFirstViewCreated reads back exactly these two keys; the textbook goes in as a
            // Serializable to match its getSerializable read.
            fragment.arguments = bundleOf(
                    "schoolbook" to textbook,
                    "type" to type
            )
            return fragment
        }
    }
}
