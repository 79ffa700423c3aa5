/*
 * Top-level (level 0) expandable row for one Course2, holding CoursewareSelectItem children.
 * ITEM_TEXTBOOK tells FilterAdapter which row type it is, and isSelected marks the preselected
 * textbook.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.teacher_cart.SelectableItem

class TextbookItem(val textbook: Course2, override var isSelected: Boolean): AbstractExpandableItem<CoursewareSelectItem>(), SelectableItem, Mappable {
  override fun getItemType(): Int = FilterAdapter.ITEM_TEXTBOOK
  override fun getLevel(): Int = 0
}
