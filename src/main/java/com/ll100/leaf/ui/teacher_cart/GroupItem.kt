/*
 * The top-level row of TextbookAdapter. It has level 0 and item type 105, which the adapter maps
 * to its shared row layout and indents at depth 1.
 */
package com.ll100.leaf.ui.teacher_cart

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Course2
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem

/**
 * A grouping name with its textbooks; the textbook rows are its sub items.
 */
class GroupItem(val group: Pair<String, List<Course2>>, override var isSelected: Boolean) : AbstractExpandableItem<TextbookItem>(), SelectableItem {
    override fun getItemType(): Int = GroupItem.itemType
    override fun getLevel(): Int = 0

    companion object {
        val itemType = 105
    }
}
