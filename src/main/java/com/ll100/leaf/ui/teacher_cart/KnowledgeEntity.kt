/*
 * An expandable knowledge row whose level is the depth it was built with. KnowledgeAdapter turns
 * that level into indentation, and the row uses KnowledgeAdapter's item type.
 */
package com.ll100.leaf.ui.teacher_cart

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Knowledge

/**
 * A knowledge row at its depth in the tree (1 for a root); its child knowledges are its sub items.
 */
class KnowledgeEntity(val knowledge: Knowledge, override var isSelected: Boolean, private val depth: Int) : AbstractExpandableItem<KnowledgeEntity>(), SelectableItem {
    override fun getItemType(): Int = KnowledgeAdapter.itemType
    override fun getLevel(): Int = depth
}
