/*
 * Binds one row per Courseware unit text, showing its name, an icon when repeat or speech text is
 * enabled, and a published marker. The marker depends on whether every Courseware2 tied to that
 * unit text appears as a key in the published map, which is keyed by courseware id.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware

class UnitTextAdapter(
    unitTexts: List<Courseware>,
    private val publishedHomeworkMapping: HashMap<Long, TextbookCourseware>,
    private val coursewares: ArrayList<Courseware2>?
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.courseware_unit_text_item, unitTexts) {

    override fun convert(holder: BaseViewHolder, unitText: Courseware) {
        holder.itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name).text = unitText.name
        // A null flag counts as off. The icon is hidden otherwise, so a recycled row is reset.
        if (unitText.repeatTextEnabled == true || unitText.speechTextEnabled == true) {
            holder.itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon).visibility = View.GONE
        }

        // With ids [3, 5] and map keys {3}, containsAll is false and the marker is hidden. An
        // empty id list, which also results when coursewares is null, makes containsAll true, so
        // the marker shows.
        val unitTextPublishedView = holder.itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_published)
        // Published when every courseware of this unit text has a published homework
        val unitTextCoursewareIds = coursewares?.filter { it.unitTextId == unitText.id }?.map { it.id } ?: emptyList()
        val published = publishedHomeworkMapping.keys.containsAll(unitTextCoursewareIds)
        if (published) {
            unitTextPublishedView.visibility = View.VISIBLE
        } else {
            unitTextPublishedView.visibility = View.GONE
        }
    }
}
