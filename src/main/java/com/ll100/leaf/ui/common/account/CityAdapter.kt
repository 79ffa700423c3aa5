/*
 * Binds a list of City items to rows built from the select_city_item layout, putting each city's
 * name into the row's text view as the list scrolls.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.City

class CityAdapter(cities: ArrayList<City>) : BaseQuickAdapter<City, BaseViewHolder>(R.layout.select_city_item, cities) {
    override fun convert(holder: BaseViewHolder, city: City) {
        val cityTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        cityTextView.text = city.name
    }
}
