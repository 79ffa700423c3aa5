/*
 * Draws KnowledgeEntity rows of a single item type and handles taps on their check and expand
 * controls. Padding grows by 12 dp per level, so a root at level 1 sits 12 dp in and its child
 * sits 24 dp in. Checking toggles only the tapped row, independently of its parent or children,
 * and then redraws the whole list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import java.util.LinkedList

/**
 * The knowledge tree, indented by depth; any number of knowledges can be checked, and a row with
 * children expands and collapses through its indicator.
 */
class KnowledgeAdapter(items: LinkedList<SelectableItem>) : BaseMultiItemQuickAdapter<SelectableItem, BaseViewHolder>(items) {
    init {
        addItemType(itemType, R.layout.fragment_teacher_filter_courseware_item)
    }

    // Every row, shown or under a collapsed one: the selection is read from these.
    override fun getData(): List<SelectableItem> = withHidden(mData)

    override fun convert(holder: BaseViewHolder, item: SelectableItem) {
        // Every row must be a KnowledgeEntity. Any other SelectableItem throws ClassCastException
        // here.
        val entity = item as KnowledgeEntity
        holder.itemView.findViewById<View>(R.id.container).setPadding(DimensUtil.dpToPx(mContext, 12f * entity.level), 0, 0, 0)
        holder.itemView.findViewById<TextView>(R.id.title).text = entity.knowledge.name

        val checkView = holder.itemView.findViewById<ImageView>(R.id.check)
        checkView.setImageResource(if (entity.isSelected) R.drawable.select_check else R.drawable.select_uncheck)
        checkView.setOnClickListener {
            entity.isSelected = !entity.isSelected
            notifyDataSetChanged()
        }

        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)
        indicator.visibility = if (entity.hasSubItem()) View.VISIBLE else View.GONE
        indicator.setImageResource(if (entity.isExpanded) R.drawable.arrow_up else R.drawable.arrow_down)
        indicator.setOnClickListener {
            // adapterPosition is read at tap time, so the current position is used even after rows
            // above have expanded or collapsed.
            if (entity.isExpanded) collapse(holder.adapterPosition) else expand(holder.adapterPosition)
        }
    }

    companion object {
        val itemType = 106
    }
}
