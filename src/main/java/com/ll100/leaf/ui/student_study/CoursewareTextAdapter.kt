/*
 * Binds one courseware row inside a unit group: it sets the name, shows a VIP icon when
 * productCode has text, and shows a done icon when answerSheetMapping has an entry for the
 * courseware's id. Both icons are set on every branch, so a recycled row never keeps the
 * visibility from an earlier item.
 */
package com.ll100.leaf.ui.student_study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission

class CoursewareTextAdapter(dataList: List<Courseware2>, private val answerSheetMapping: Map<Long, PaperSubmission>) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.courseware_unit_text_item, dataList) {
    override fun convert(helper: BaseViewHolder, item: Courseware2) {
        val itemView = helper.itemView
        val nameView = itemView.findViewById(R.id.courseware_unit_text_item_name) as TextView
        nameView.text = item.name
        val vipView = itemView.findViewById(R.id.courseware_vip) as ImageView
        // A null, empty or whitespace-only productCode hides the icon.
        if (item.productCode.isNullOrBlank()) {
            vipView.visibility = View.GONE
        } else {
            vipView.visibility = View.VISIBLE
        }

        val haveDoneView = itemView.findViewById(R.id.courseware_unit_text_item_have_done) as ImageView
        // Only the presence of a submission under this id matters, not its contents.
        if (answerSheetMapping.get(item.id) != null) {
            haveDoneView.visibility = View.VISIBLE
        } else {
            haveDoneView.visibility = View.GONE
        }
    }
}
