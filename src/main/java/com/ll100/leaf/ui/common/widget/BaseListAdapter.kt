/*
 * Adapts a swappable list for list-style views so that subclasses only supply a layout and a
 * binding. getView reuses the recycled convertView when one is given, otherwise inflates layoutId
 * through createView, then passes the item to bindView. Subclasses must assign layoutId before the
 * first getView.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class BaseListAdapter<T>(dataList: List<T>) : BaseAdapter() {

    /**
     * Defaults to 0, which is not a layout resource, so inflation fails until a subclass sets it.
     */
    protected var layoutId: Int = 0
    private var dataList: List<T> = dataList

    fun setData(dataList: List<T>) {
        this.dataList = dataList
        // Makes the attached view query getCount and getView again for the new list.
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return dataList.count()
    }

    override fun getItem(position: Int): T {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the position as the id, so ids do not follow items across setData.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: createView(parent)
        val context = view.getContext()
        bindView(context, view, getItem(position))
        return view
    }

    fun createView(parent: ViewGroup): View {
        val context = parent.getContext()
        // With attachToRoot false, the parent only supplies layout params, and the list view adds
        // the row itself.
        return LayoutInflater.from(context).inflate(layoutId, parent, false)
    }

    abstract fun bindView(context: android.content.Context, view: View, item: T)
}
