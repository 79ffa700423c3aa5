/*
 * Second-level (level 1) expandable row for a Unit2, whose children are CoursewareSelectItem rows.
 * It reports ITEM_UNIT to FilterAdapter and keeps a plain mutable selection flag.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Unit2

class UnitItem(val unit: Unit2, var isSelected: Boolean): AbstractExpandableItem<CoursewareSelectItem>(), MultiItemEntity, Mappable {
  override fun getItemType(): Int = FilterAdapter.ITEM_UNIT
  override fun getLevel(): Int = 1
}
