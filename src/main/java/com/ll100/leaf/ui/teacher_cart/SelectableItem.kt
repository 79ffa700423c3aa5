package com.ll100.leaf.ui.teacher_cart

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A row of the cart's pick lists that the user can check.
 */
interface SelectableItem : MultiItemEntity {
    var isSelected: Boolean
}
