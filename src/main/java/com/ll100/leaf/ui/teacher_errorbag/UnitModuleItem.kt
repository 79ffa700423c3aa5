/*
 * Top-level (level 0) expandable row for a Textbook2, whose children are UnitItem rows. This gives
 * a module, unit, courseware nesting, and it reports ITEM_MODULE to FilterAdapter.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Textbook2

class UnitModuleItem(val unitModule: Textbook2, var isSelected: Boolean): AbstractExpandableItem<UnitItem>(), MultiItemEntity, Mappable {
  override fun getItemType(): Int = FilterAdapter.ITEM_MODULE
  override fun getLevel(): Int = 0
}
