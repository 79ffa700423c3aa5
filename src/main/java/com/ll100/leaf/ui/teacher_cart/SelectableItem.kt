package com.ll100.leaf.ui.teacher_cart

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the cart's pick lists that the user can check.
 */
interface SelectableItem : MultiItemEntity {
    var isSelected: Boolean
}

/**
 * The rows with those under collapsed rows, which the list leaves out, so a pick under a collapsed row still counts.
 * Below a hidden row every row is hidden, whatever its own expanded flag says.
 */
fun withHidden(rows: List<SelectableItem>, shown: Boolean = true): List<SelectableItem> = rows.flatMap { row ->
    val hidden = (row as? AbstractExpandableItem<*>)?.takeUnless { shown && it.isExpanded }?.subItems.orEmpty()
    listOf(row) + withHidden(hidden.filterIsInstance<SelectableItem>(), false)
}
