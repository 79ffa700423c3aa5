package com.ll100.leaf.ui.student_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware

/**
 * Shows course texts, with an icon when repeat or speech practice is enabled.
 */
class UnitTextAdapter(unitTexts: List<Courseware>) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.courseware_unit_text_item, unitTexts) {
    override fun convert(helper: BaseViewHolder, item: Courseware) {
        val itemView = helper.itemView
        val nameView = itemView.findViewById(R.id.courseware_unit_text_item_name) as TextView
        nameView.text = item.name
        // A null flag counts as off.
        val view = itemView.findViewById(R.id.courseware_unit_text_item_icon) as ImageView
        if (item.repeatTextEnabled == true || item.speechTextEnabled == true) {
            // The icon is shown here and hidden otherwise, so a recycled row does not keep it
            // from an earlier item.
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        };
    }
}
