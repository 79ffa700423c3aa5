/*
 * Wraps a Courseware2 with a selection flag so it can appear as a selectable row in the filter
 * list, and reports FilterAdapter's courseware item type so the adapter picks the matching row
 * layout.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.teacher_cart.SelectableItem

class CoursewareSelectItem: SelectableItem, Mappable {

    val courseware: Courseware2
    override var isSelected = false

    constructor(courseware: Courseware2, isSelected: Boolean) {
        this.courseware = courseware
        this.isSelected = isSelected
    }

    override fun getItemType(): Int {
        return FilterAdapter.ITEM_COURSEWARE
    }
}
