/*
 * Fills list rows from the shared select_city_item layout with Course items, setting each row's
 * text view to the item's name; the provinces list is handed straight to the base adapter.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course

class ProvinceAdapter(provinces: ArrayList<Course>) : BaseQuickAdapter<Course, BaseViewHolder>(R.layout.select_city_item, provinces) {
    override fun convert(holder: BaseViewHolder, province: Course) {
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = province.name
    }
}
