/*
 * Lets a student choose question categories of a textbook and build a "strengthen" or "redo" exam
 * from them. Each refresh zips two requests, all categories and the per-category error-bag stats,
 * and keeps only categories that have stats. It copies their error counts and groups them by
 * category.group into unitModules for the adapter. The adapter reports the selected ids to
 * updateSelection, which enables and colours the floating button and binds it to the exam request
 * matching type. Create the fragment through newInstance so the arguments exist when
 * onFirstViewCreated reads them.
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
import com.ll100.leaf.client.ErrorbagCategoryStatRequest
import com.ll100.leaf.client.ErrorbagStrengthenExamsRequest
import com.ll100.leaf.client.QuestionCategoriesRequest
import com.ll100.leaf.client.RedoExamsRequest
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamTestFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import kotterknife.bindView

@Version(R.layout.fragment_errorbag_unit_module)
class ErrorbagUnitModuleFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.error_unit_module_refresh_layout)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.fab_submit)

    /**
     * Cleared and refilled inside the zip combiner on each refresh; the same list object is handed
     * to the adapter.
     */
    val unitModules = arrayListOf<CategoryGroup>()
    /**
     * Replaced wholesale on each selection change and sent as the category ids of the exam
     * request.
     */
    private val selectedIds = arrayListOf<Long>()
    /**
     * Read from the arguments; only "strengthen" or "redo" bind a click action, and any other
     * value leaves the button without a new listener.
     */
    lateinit var type: String

    companion object Factory {

        fun newInstance(schoolbook: Textbook, type: String): ErrorbagUnitModuleFragment {
            return ErrorbagUnitModuleFragment().apply {
                arguments = bundleOf(
                        "schoolbook" to schoolbook,
                        "type" to type
                )
            }
        }
    }

    private var schoolbook: Textbook? = null

    override fun onFirstViewCreated() {
        // The cast fails if the fragment was created without a schoolbook argument, so newInstance
        // is the required entry point.
        this.type = arguments.getString("type")
        this.schoolbook = arguments.getSerializable("schoolbook") as Textbook
    }

    override fun onViewReady() {
        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        floatingDraggableActionButton.visibility = View.VISIBLE

        // Loading starts as soon as the view is ready, with the spinner shown first via post.
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true; onRefresh() }
    }

    override fun onRefresh() {

        // zip waits for both requests and emits once; the combiner's String result is ignored,
        // because its real work is rebuilding unitModules.
        Observable.zip(fetchCategories(), fetchStatCategories(), BiFunction<List<QuestionCategory>,
                List<QuestionCategory>, String> { categories, statCategories ->
            unitModules.clear()
            val groups = HashMap<String, ArrayList<QuestionCategory>>()

            categories
                    .filter { categories1 -> statCategories.any { it.id == categories1.id } }
                    .forEach { category ->
                        groups[category.group] = groups[category.group] ?: arrayListOf()
                        // first cannot throw here, since the filter kept only categories that have
                        // a matching stat.
                        category.errorbagQuestionsCount = statCategories.first { it.id == category.id }.errorbagQuestionsCount
                        groups[category.group]!!.add(category)
                    }
            // HashMap iteration order is unspecified, so groups may not appear in the order the
            // server returned them.
            groups.forEach { (group, _categories) ->
                unitModules.add(CategoryGroup(group, _categories))
            }

            ""
        }).doAfterTerminate { swipeRefreshLayout.isRefreshing = false }.observeOn(AndroidSchedulers.mainThread()).subscribe(
                { showUnitModules(unitModules) },
                { e -> userBaseActivity.alertError(e) })
    }

    private fun showUnitModules(list: ArrayList<CategoryGroup>) {
        userBaseActivity.runOnUiThread {
            val selectCategoryGroupAdapter = SelectCategoryGroupAdapter(list) { ids -> updateSelection(ids) }
            recyclerView.adapter = selectCategoryGroupAdapter
            swipeRefreshLayout.isRefreshing = false
        }

    }

    /**
     * Both fetches depend on schoolbook having been read in onFirstViewCreated; otherwise the !!
     * throws.
     */
    private fun fetchCategories(): Observable<List<QuestionCategory>> {
        return userBaseActivity.executeRequest(QuestionCategoriesRequest().apply {
            buildMultipartBuilder().setSchoolbook(schoolbook!!)
        })
    }

    private fun fetchStatCategories(): Observable<List<QuestionCategory>> {
        return userBaseActivity.executeRequest(ErrorbagCategoryStatRequest().apply {
            buildMultipartBuilder().setSchoolbook(schoolbook!!)
        })
    }

    /**
     * Example: ids [5, 7] make the button clickable, theme-coloured and bound to the exam for
     * type; an empty list makes it unclickable and grey.
     */
    private fun updateSelection(list: ArrayList<Long>) {
        selectedIds.clear()
        selectedIds.addAll(list)
        if (list.size > 0) {
            floatingDraggableActionButton.isClickable = true
            if (type == "strengthen") {
                floatingDraggableActionButton.setOnClickListener { createStrengthenExam() }
            } else if (type == "redo") {
                floatingDraggableActionButton.setOnClickListener { createRedoExam() }
            }
            floatingDraggableActionButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.student_theme))
        } else {
            floatingDraggableActionButton.isClickable = false
            floatingDraggableActionButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.light_gray))
        }
    }

    /**
     * Requests a redo exam with no heading for the selected categories, then opens it and finishes
     * the host activity.
     */
    private fun createRedoExam() {
        userBaseActivity.showProgress("正在创建新试卷...")
        userBaseActivity.executeRequest(RedoExamsRequest().apply {
            buildMultipartBuilder()
                    .setHeading(null)
                    .setQuestionCategoryIds(selectedIds)
                    .setSchoolbook(schoolbook!!)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val baseActivity = userBaseActivity
            // 只放入非空的参数，并以从底部滑入的方式打开
            val bundle = Bundle()
            // Each pair becomes a one-entry bundle merged into the extras, so Anko's bundleOf
            // picks the right put method per value type.
            arrayOf<Pair<String, Any?>>(
                    "schoolbook" to schoolbook,
                    "exam" to exam,
                    "testing" to true,
                    "previewFragmentClass" to ExamTestFragment::class.java
            ).forEach { (key, value) ->
                if (value != null) {
                    bundle.putAll(bundleOf(key to value))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
            // The slide-in animation applies because it is set right after startActivity, with no
            // exit animation.
            baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)

            // The progress dialog is closed only on success; the error branch just shows an alert.
            userBaseActivity.dismissDialog()
            activity.finish() //关闭当前activity
        }, { e -> userBaseActivity.alertError(e) })
    }

    /**
     * Mirrors createRedoExam but uses the strengthen request and its builder methods, and also
     * passes previewType "Exam".
     */
    private fun createStrengthenExam() {
        userBaseActivity.showProgress("正在创建新试卷...")
        userBaseActivity.executeRequest(ErrorbagStrengthenExamsRequest().apply {
            buildMultipartBuilder()
                    .heading(null)
                    .categoryIds(selectedIds)
                    .schoolbook(schoolbook!!)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val baseActivity = userBaseActivity
            // 只放入非空的参数，并以从底部滑入的方式打开
            val bundle = Bundle()
            arrayOf<Pair<String, Any?>>(
                    "schoolbook" to schoolbook,
                    "exam" to exam,
                    "testing" to true,
                    "previewType" to "Exam",
                    "previewFragmentClass" to ExamTestFragment::class.java
            ).forEach { (key, value) ->
                if (value != null) {
                    bundle.putAll(bundleOf(key to value))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
            baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            userBaseActivity.dismissDialog()
            activity.finish() //关闭当前activity
        }, { e -> userBaseActivity.alertError(e) })
    }

}
