/*
 * Lets the user tick knowledge points of one schoolbook and returns them to the caller.
 * onSessionReady reads the schoolbook and the already chosen knowledges from the intent, then
 * posts a refresh that runs loadKnowledges. That load links the flat list into a parent/child tree
 * with buildKnowledgeTree and turns it into nested KnowledgeEntity items, ticked from
 * selectedKnowledges. A new KnowledgeAdapter then shows the items. The confirm button reads the
 * ticks back through saveSelection and finishes with resultCode.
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
import com.ll100.leaf.client.KnowledgeListRequest
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.annotation.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import java.util.LinkedList

@Version(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Result code passed to setResult when the confirm button finishes this screen; the getter
         * only returns the stored value.
         */
        var resultCode: Int = 105
            get() {
                return field
            }
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    /**
     * Knowledges whose parentId is 0, refilled by buildKnowledgeTree on each load; each one
     * becomes a level 1 item.
     */
    val rootKnowledges: MutableList<Knowledge> = ArrayList<Knowledge>()

    var adapter: KnowledgeAdapter? = null

    var items: LinkedList<SelectableItem> = LinkedList()

    /**
     * Starts as the list passed in the intent and is used to pre-tick entities; saveSelection
     * replaces its contents on confirm.
     */
    var selectedKnowledges: MutableList<Knowledge> = ArrayList()

    fun saveSelection(result: List<SelectableItem>?) {
        // Cleared first, so a null result (no adapter yet) leaves an empty selection; every
        // selected entry is cast to KnowledgeEntity, so it must be one.
        this.selectedKnowledges.clear()
        result?.forEach { item ->
            if (item.isSelected) {
                selectedKnowledges.add((item as KnowledgeEntity).knowledge)
            }
        }
    }

    // Recursively attaches the child knowledges of v below parent, one level deeper each time.
    private fun addChildItems(v: Knowledge, i: Int, parent: KnowledgeEntity) {
        for (knowledge in v.knowledges) {
            val level = i + 1
            // Selection is matched with List.contains, so it depends on how Knowledge defines
            // equals.
            val current = KnowledgeEntity(knowledge, selectedKnowledges.contains(knowledge), level)
            parent.addSubItem(current)
            addChildItems(knowledge, level, current)
        }
    }

    private fun buildItem(v: Knowledge, i: Int): KnowledgeEntity {
        // The root gets level i and each deeper level adds one, so roots built with i = 1 give
        // children at 2 and grandchildren at 3.
        val current = KnowledgeEntity(v, selectedKnowledges.contains(v), i)
        addChildItems(v, i, current)
        return current
    }

    fun buildKnowledgeTree(knowledges: ArrayList<Knowledge>) {
        rootKnowledges.clear()
        // Compares every pair, so n knowledges cost n*n checks. Example: A(id 1, parent 0) and
        // B(id 2, parent 1): A gets B as a child and is a root; B gets no children and is not a
        // root, so rootKnowledges is [A]. Children are appended to each knowledge's existing list.
        knowledges.forEach { pKnowledge ->
            knowledges.forEach { knowledge ->
                if (knowledge.parentId == pKnowledge.id) {
                    pKnowledge.knowledges.add(knowledge)
                }
            }
            if (pKnowledge.parentId == 0L) {
                rootKnowledges.add(pKnowledge)
            }
        }
    }

    lateinit var schoolbook: Schoolbook

    fun loadKnowledges() {
        val request = KnowledgeListRequest()
        request.prepare()
        request.setSchoolbookId(schoolbook.id)
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .map { knowledges -> buildKnowledgeTree(knowledges) }
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .map {
                    // items is rebuilt from scratch on each load, with one top-level entity per
                    // root.
                    items.clear()
                    rootKnowledges.forEach { rootKnowledge ->
                        val item = buildItem(rootKnowledge, 1)
                        items.add(item)
                    }
                }
                .subscribe(
                        { this.setupAdapter() },
                        { this.alertError(it) }
                )
    }

    override fun onRefresh() {
        loadKnowledges()
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("知识点")
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        selectedKnowledges = intent.getSerializableExtra("knowledges") as MutableList<Knowledge>
        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted to the view's queue so the spinner is set and the first load starts after this
        // setup finishes.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuButton("确定", View.OnClickListener {
            // adapter stays null until the first load completes; before that, saveSelection
            // returns an empty selection.
            saveSelection(adapter?.data)
            val data = Intent()
            data.putExtra("knowledges", selectedKnowledges as Serializable)
            data.putExtra("schoolbook", schoolbook)
            setResult(resultCode, data)
            finish()
        })
    }

    fun setupAdapter() {
        // A new adapter is created on every load, each over the same items list.
        adapter = KnowledgeAdapter(items)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }
}
