/*
 * Shows the textbooks of a schoolbook grouped by their grouping, each with its coursewares beneath
 * it, and returns the one courseware ticked. onRefresh loads the textbooks and stores them, then
 * requests the coursewares for those textbooks. rebuildItems nests groups, textbooks and
 * coursewares into the items list that the adapter was given in onSessionReady. The confirm button
 * scans the adapter data for the ticked courseware and finishes with it and the schoolbook.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.widget.SwipeRefreshLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.account.AccountInvalidException
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Textbook as SchoolbookV2
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.annotation.Version
import io.reactivex.Observable
import com.ll100.leaf.ui.teacher_errorbag.CoursewareSelectItem as CoursewareItem
import com.ll100.leaf.ui.teacher_errorbag.FilterAdapter
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList

/**
 * Lets the user pick a single courseware from the textbooks of a schoolbook.
 * Returns the selected Courseware (or null) together with the schoolbook.
 */
@Version(R.layout.layout_courseware_selected)
class TextbookSelectActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    /**
     * Seeded from the intent to pre-tick the matching courseware when items are built; replaced by
     * findSelectedCourseware on confirm.
     */
    var selectedCourseware: Courseware? = null

    lateinit var schoolbook: SchoolbookV2
    lateinit var adapter: TextbookAdapter
    /**
     * The same list object is handed to TextbookAdapter, so rebuildItems fills it in place instead
     * of reassigning it.
     */
    private var items: LinkedList<SelectableItem> = LinkedList()
    private var textbooks: List<Textbook> = ArrayList()
    private var coursewares: List<Courseware> = ArrayList()

    fun loadTextbooks(): Observable<ArrayList<Textbook>> {
        val request = TextbookListRequest()
        request.prepare()
        request.schoolbookId(schoolbook.id)
        return executeRequest(request)
    }

    /**
     * Reads the textbooks field, so setTextbooks must run first; onRefresh does that inside
     * flatMap.
     */
    fun loadCoursewares(): Observable<List<Courseware>> {
        return SchoolbookCoursewaresRequest().let {
            it.buildMultipartBuilder()
            it.withSchoolbook(schoolbook)
            it.withTextbooks(textbooks)
            executeRequest(it)
        }
    }

    private fun findSelectedCourseware(list: List<SelectableItem>): Courseware? {
        // Only courseware rows are considered, and the first ticked one wins; no tick, or a row
        // that is not a CoursewareItem, gives null.
        return list.filter {
            it.itemType == FilterAdapter.ITEM_COURSEWARE
        }.firstOrNull {
            it.isSelected
        }?.let {
            (it as? CoursewareItem)?.courseware
        }
    }

    private fun rebuildItems() {
        items.clear()
        // Textbooks with a null grouping fall into the group named 拓展. For example, T1 with
        // grouping A and T2 with none give groups A:[T1] and 拓展:[T2], in first-seen order.
        textbooks.groupBy { it.grouping ?: "拓展" }.forEach { (item, relatedList) ->
            val group = GroupItem(item to relatedList, false)
            relatedList.forEach { textbook ->
                val textbookItem = TextbookItem(textbook, false)
                coursewares.filter { it.textbookId == textbook.id }.forEach { courseware ->
                    val selected = selectedCourseware.let { it != null && it.id == courseware.id }
                    textbookItem.addSubItem(
                        CoursewareItem(courseware, selected)
                    )
                }
                group.addSubItem(textbookItem)
            }
            items.add(group)
            // Called once for each group appended to the shared list.
            adapter.notifyDataSetChanged()
        }
    }

    fun setTextbooks(list: List<Textbook>) {
        textbooks = list
    }

    fun setCoursewares(list: List<Courseware>) {
        coursewares = list
    }

    override fun onRefresh() {
        // The courseware request is chained after the textbook request because it is built from
        // the textbooks just stored.
        loadTextbooks().flatMap {
            setTextbooks(it)
            loadCoursewares()
        }.observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({
                // Runs on the main thread, so the item list and adapter change there; a failure in
                // either request goes to alertError instead.
                setCoursewares(it)
                rebuildItems()
            }, {
                alertError(it)
            })
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("辅导书")
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // The courseware extra is optional: a missing or non-Courseware value leaves the selection
        // null.
        selectedCourseware = intent.getSerializableExtra("courseware") as? Courseware

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Created once here, before any load, over the items list that later refreshes fill.
        adapter = TextbookAdapter(items)
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(this)

        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuButton("确认", View.OnClickListener {
            val data = Intent()
            selectedCourseware = this.adapter.data.let {
                findSelectedCourseware(it)
            }
            // selectedCourseware may be null, so the returned courseware extra can be null; the
            // result code comes from CartFilterBySchoolbookActivity.
            data.putExtra("courseware", selectedCourseware as? Serializable)
            data.putExtra("schoolbook", schoolbook as Serializable)
            setResult(CartFilterBySchoolbookActivity.resultCode, data)
            finish()
        })
    }
}
