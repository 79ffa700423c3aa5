package com.ll100.leaf.ui.teacher_homework

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.ll100.leaf.model.ResultHolder
import com.ll100.leaf.ui.common.testable.TestPage
import com.ll100.leaf.ui.common.testable.PageListener

/**
 * 教师端显示一个试卷的各种页面的适配器
 */
abstract class TestPaperPageAdapter(
    pages: List<TestPage>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Subclasses replace this list and must then notify, since cached view types depend on the
     * positions.
     */
    var pages: List<TestPage> = pages

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindPageHolder(holder as PageViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflatePageHolder(parent, viewType)
    }

    /**
     * The i parameter is the view type, which equals the position, so it indexes pages directly.
     */
    open fun inflatePageHolder(parent: ViewGroup, i: Int): PageViewHolder {
        val page = pages[i]
        val result = ResultHolder<View>()
        renderPage(page, parent, result)
        // renderPage must set result.value for every page type, otherwise this line throws.
        return PageViewHolder(result.value!!)
    }

    open fun renderPage(page: TestPage, parent: ViewGroup, result: ResultHolder<View>) {
        throw UnsupportedOperationException("not implemented")
    }


    open fun bindPageHolder(holder: PageViewHolder, position: Int) {
        val page = pages[position]
        val view = holder.itemView
        // Each item view must implement PageListener; header views that do not will make
        // this cast fail.
        page.accept(view as PageListener)
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    // Each position is its own view type, so every page gets its own view from renderPage
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
