/*
 * Binds one row per Courseware2 in a unit's list, showing its name, a marker when it has a product
 * code, and a publish-state icon. The icon is chosen from a map of published homeworks keyed by
 * courseware id, which UnitGroupAdapter passes down to each child adapter it builds. The activity
 * serves only as the Context for loading the icon drawables.
 */
package com.ll100.leaf.ui.teacher_study

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.AccountActivity

class CoursewareItemAdapter(dataList: List<Courseware2>, private val publishedHomeworkMapping: Map<Long, List<TextbookCourseware>>, private val userBaseActivity: AccountActivity): BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.courseware_unit_text_item, dataList) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.courseware_unit_text_item_name).setText(courseware.name)

        val vipPdfImageView = view.findViewById<ImageView>(R.id.courseware_vip)
        // isNullOrBlank treats null, empty and whitespace-only codes alike and hides the marker.
        // Both branches set the visibility, so a recycled row is always reset.
        if(courseware.productCode.isNullOrBlank()) {
            vipPdfImageView.visibility = View.GONE
        } else {
            vipPdfImageView.visibility = View.VISIBLE
        }

        val publishedImageView = view.findViewById<ImageView>(R.id.courseware_unit_text_item_published)
        // A courseware with no map entry gets an empty list, which falls through to the hidden
        // branch below.
        val publishedHomeworksCoursewareId = publishedHomeworkMapping[courseware.id]?: emptyList()
        // A homework without a partition means it was published to the whole class
        val teacherPublished = publishedHomeworksCoursewareId.any { it.partitionId == null }
        if (teacherPublished) {
            publishedImageView.visibility = View.VISIBLE
            publishedImageView.setImageDrawable(ContextCompat.getDrawable(this.userBaseActivity, R.drawable.ic_published))
        } else if (publishedHomeworksCoursewareId.isNotEmpty()) {
            publishedImageView.visibility = View.VISIBLE
            publishedImageView.setImageDrawable(ContextCompat.getDrawable(this.userBaseActivity, R.drawable.ic_published_partition))
        } else {
            publishedImageView.visibility = View.GONE
        }
    }
}
