/*
 * Renders three kinds of row with one layout: groups, textbooks and coursewares, indented 12, 24
 * and 36 dp. Only courseware rows show a check box. A tap clears the flag on every row, hidden
 * rows included, and then sets only the tapped row. Rows with sub items get an expand indicator.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.ui.teacher_errorbag.CoursewareSelectItem
import com.ll100.leaf.ui.teacher_errorbag.FilterAdapter
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem
import java.util.LinkedList

/**
 * Groups, their textbooks and the textbooks' coursewares as an expandable list; one courseware can be
 * checked at a time.
 */
class TextbookAdapter(items: LinkedList<SelectableItem>) : BaseMultiItemQuickAdapter<SelectableItem, BaseViewHolder>(items) {
    init {
        addItemType(GroupItem.itemType, R.layout.fragment_teacher_filter_courseware_item)
        addItemType(FilterAdapter.ITEM_TEXTBOOK, R.layout.fragment_teacher_filter_courseware_item)
        addItemType(FilterAdapter.ITEM_COURSEWARE, R.layout.fragment_teacher_filter_courseware_item)
    }

    // Every row, shown or under a collapsed one: the pick is read from these, and a new pick clears them all.
    override fun getData(): List<SelectableItem> = withHidden(mData)

    override fun convert(holder: BaseViewHolder, item: SelectableItem) {
        // Any row that is neither a group nor a textbook is taken to be a courseware, and any
        // other type throws on the cast.
        val (depth, name) = when (item) {
            is GroupItem -> 1 to item.group.first
            is TextbookItem -> 2 to item.textbook.name
            else -> 3 to (item as CoursewareSelectItem).courseware.name
        }
        holder.itemView.findViewById<View>(R.id.container).setPadding(DimensUtil.dpToPx(mContext, 12f * depth), 0, 0, 0)
        holder.itemView.findViewById<TextView>(R.id.title).text = name

        val checkView = holder.itemView.findViewById<ImageView>(R.id.check)
        checkView.visibility = if (item is CoursewareSelectItem) View.VISIBLE else View.GONE
        checkView.setImageResource(if (item.isSelected) R.drawable.select_check else R.drawable.select_uncheck)
        checkView.setOnClickListener {
            // The new state is computed before the reset, so tapping a selected courseware
            // unchecks it and leaves nothing picked.
            val selected = !item.isSelected
            // data goes through getData, so rows under collapsed parents are cleared too.
            data.forEach { it.isSelected = false }
            item.isSelected = selected
            notifyDataSetChanged()
        }

        val expandable = item as? AbstractExpandableItem<*>
        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)
        indicator.visibility = if (expandable?.hasSubItem() == true) View.VISIBLE else View.GONE
        indicator.setImageResource(if (expandable?.isExpanded == true) R.drawable.arrow_up else R.drawable.arrow_down)
        indicator.setOnClickListener {
            // The indicator is visible only for expandable rows with sub items, and a gone view
            // receives no taps, so expandable is non-null here.
            if (expandable!!.isExpanded) collapse(holder.adapterPosition) else expand(holder.adapterPosition)
        }
    }
}
