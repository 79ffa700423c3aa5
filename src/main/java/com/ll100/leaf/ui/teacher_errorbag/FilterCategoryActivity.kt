/*
 * Lets the user pick a question category for a schoolbook and returns the choice to the calling
 * activity. onSessionReady reads the schoolbook and any preselected category from the intent, sets
 * up the list and posts the first load. onRefresh fetches the categories, groups them into a
 * header-plus-rows list in entities and redraws. Tapping a category returns it in the result
 * intent, while the menu button returns a result without one.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.QuestionCategoriesRequest
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.LinkedList
import kotterknife.bindView

@Version(R.layout.activity_teacher_filter_category)
class FilterCategoryActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var schoolbook: Schoolbook
    /**
     * Optional preselection passed to the adapter; a missing extra simply leaves it null.
     */
    private var category: QuestionCategory? = null
    lateinit var adapter: CategoryAdapter

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    val recyclerView: RecyclerView by bindView(R.id.recycler)
    val entities = LinkedList<CategoryItem>()

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        val intent = intent
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        category = intent.getSerializableExtra("category") as? QuestionCategory

        // The result intent carries no category extra, which tells the caller that no single
        // category is chosen.
        setMenuButton("全部题型", View.OnClickListener {
            val intent = Intent().apply {
            }
            setResult(0, intent)
            finish()
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The adapter shares the entities list, so onRefresh rebuilds that list in place before
        // notifying.
        adapter = CategoryAdapter(entities, category, { category ->
            val returnIntent = Intent().apply {
                putExtra("category", category)
            }
            setResult(0, returnIntent)
            finish()
        })
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is visible for the initial load, which runs the same path as a
        // manual swipe.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = QuestionCategoriesRequest().apply {
            buildMultipartBuilder().apply {
                setSchoolbook(schoolbook)
            }
        }

        // doFinally stops the spinner on both success and error, so neither branch has to do it.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer { categories ->
                    val groups = mutableMapOf<String, ArrayList<QuestionCategory>>()

                    // mutableMapOf keeps insertion order, so groups appear in the order their
                    // first category arrives. For example A in g1, B in g2, C in g1 gives header
                    // g1, A, C, header g2, B.
                    for (category in categories) {
                        groups.getOrPut(category.group, { arrayListOf() }).add(category)
                    }

                    // Cleared only after a successful response, so a failed refresh keeps showing
                    // the previous list.
                    entities.clear()
                    for ((name, categories) in groups) {
                        entities.add(CategoryItem(true, name))
                        categories.forEach { category ->
                            entities.add(CategoryItem(category))
                        }
                    }

                    adapter.notifyDataSetChanged()
                }, Consumer<Throwable> { e -> alertError(e) })
    }
}
