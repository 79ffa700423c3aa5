/*
 * Shows Grade items in a list by reusing the city row layout; for each row, the convert call
 * writes the grade's name into its single text view.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade

class GradeAdapter(grades: ArrayList<Grade>) : BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.select_city_item, grades) {

    override fun convert(holder: BaseViewHolder, grade: Grade) {
        val cityTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        cityTextView.text = grade.name
    }
}
