/*
 * Renders a flat list of expandable, selectable rows for four kinds of entity, all inflated from
 * one layout and told apart by itemType. Indent and background mark the level. Each check tap
 * keeps at most one entity flagged: an unselected entity is chosen only after deselectAll clears
 * the flag on every entity in the list. Modules, units and textbooks also get an arrow that
 * expands or collapses their sub-items. The entities list is the one the caller passed in, so rows
 * the caller adds to it are drawn after a notify call.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.ui.teacher_errorbag.UnitModuleItem as ModuleEntity
import com.ll100.leaf.ui.teacher_errorbag.UnitItem as UnitEntity
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem as TextbookEntity
import com.ll100.leaf.ui.teacher_errorbag.CoursewareSelectItem as CoursewareEntity

import java.util.LinkedList

class FilterAdapter(private val entities: LinkedList<MultiItemEntity>) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(entities) {

    /**
     * All four view types share one layout, so convert must restyle every row on each bind rather
     * than rely on the inflated defaults.
     */
    init {
        addItemType(ITEM_MODULE, R.layout.fragment_teacher_filter_courseware_item)
        addItemType(ITEM_UNIT, R.layout.fragment_teacher_filter_courseware_item)
        addItemType(ITEM_TEXTBOOK, R.layout.fragment_teacher_filter_courseware_item)
        addItemType(ITEM_COURSEWARE, R.layout.fragment_teacher_filter_courseware_item)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        // These are the three indent steps: 12dp for modules and textbooks, 24dp for units and
        // 36dp for coursewares. They are converted to pixels on each bind.
        val containerPadding1 = DimensUtil.dpToPx(mContext, 12f)
        val containerPadding2 = DimensUtil.dpToPx(mContext, 24f)
        val containerPadding3 = DimensUtil.dpToPx(mContext, 36f)

        val layoutContainer = holder.itemView.findViewById<RelativeLayout>(R.id.container)
        val checkView = holder.itemView.findViewById(R.id.check) as ImageView
        val title = holder.itemView.findViewById(R.id.title) as TextView
        val indicator = holder.itemView.findViewById(R.id.indicator) as ImageView

        if (item.itemType == ITEM_MODULE) {
            layoutContainer.setPadding(containerPadding1, 0, 0, 0)
            layoutContainer.setBackgroundColor(Color.WHITE)

            val module = (item as ModuleEntity)
            title.setText(module.unitModule.name)
            if (module.isSelected) {
                checkView.setImageResource(R.drawable.select_check)
            } else {
                checkView.setImageResource(R.drawable.select_uncheck)
            }
            // Tapping a checked row only unchecks it. Tapping an unchecked row first clears all
            // flags, then sets this one. For example, with module A checked, tapping unit B leaves
            // only B checked. notifyDataSetChanged then rebinds every row so A's icon also
            // switches to unchecked.
            checkView.setOnClickListener {
                if (module.isSelected) {
                    module.isSelected = false
                } else {
                    deselectAll()
                    module.isSelected = true
                }
                notifyDataSetChanged()
            }

            // The arrow is hidden when the module has no sub-items, so a module with no units
            // shows no expand control.
            if (module.hasSubItem()) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.GONE
            }
            if (module.isExpanded) {
                indicator.setImageResource(R.drawable.arrow_up)
            } else {
                indicator.setImageResource(R.drawable.arrow_down)
            }
            // The position is read from the holder at tap time rather than captured at bind time,
            // because expanding or collapsing inserts or removes rows and shifts the positions of
            // later ones.
            indicator.setOnClickListener {
                if (module.isExpanded) {
                    this@FilterAdapter.collapse(holder.adapterPosition)
                } else {
                    this@FilterAdapter.expand(holder.adapterPosition)
                }
            }
        } else if (item.itemType == ITEM_UNIT) {
            // Units sit one level deeper, on a gray background, to set them apart from the white
            // module rows above them.
            layoutContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.user_bg_gray))
            layoutContainer.setPadding(containerPadding2, 0, 0, 0)

            val unitItem = (item as UnitEntity)
            title.setText(unitItem.unit.name)
            if (unitItem.isSelected) {
                checkView.setImageResource(R.drawable.select_check)
            } else {
                checkView.setImageResource(R.drawable.select_uncheck)
            }
            checkView.setOnClickListener {
                if (unitItem.isSelected) {
                    unitItem.isSelected = false
                } else {
                    deselectAll()
                    unitItem.isSelected = true
                }
                notifyDataSetChanged()
            }

            if (unitItem.hasSubItem()) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.GONE
            }
            if (unitItem.isExpanded) {
                indicator.setImageResource(R.drawable.arrow_up)
            } else {
                indicator.setImageResource(R.drawable.arrow_down)
            }
            indicator.setOnClickListener {
                if (unitItem.isExpanded) {
                    this@FilterAdapter.collapse(holder.adapterPosition)
                } else {
                    this@FilterAdapter.expand(holder.adapterPosition)
                }
            }
        } else if(item.itemType == ITEM_TEXTBOOK) {
            layoutContainer.setPadding(containerPadding1, 0, 0, 0)
            layoutContainer.setBackgroundColor(Color.WHITE)

            val textbookItem = (item as TextbookEntity)
            title.setText(textbookItem.textbook.name)
            if (textbookItem.isSelected) {
                checkView.setImageResource(R.drawable.select_check)
            } else {
                checkView.setImageResource(R.drawable.select_uncheck)
            }
            checkView.setOnClickListener {
                if (textbookItem.isSelected) {
                    textbookItem.isSelected = false
                } else {
                    deselectAll()
                    textbookItem.isSelected = true
                }
                notifyDataSetChanged()
            }

            if (textbookItem.hasSubItem()) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.GONE
            }
            if (textbookItem.isExpanded) {
                indicator.setImageResource(R.drawable.arrow_up)
            } else {
                indicator.setImageResource(R.drawable.arrow_down)
            }
            indicator.setOnClickListener {
                if (textbookItem.isExpanded) {
                    this@FilterAdapter.collapse(holder.adapterPosition)
                } else {
                    this@FilterAdapter.expand(holder.adapterPosition)
                }
            }
        } else if (item.itemType == ITEM_COURSEWARE) {
            // Coursewares are the deepest level at 36dp. This branch sets no indicator state or
            // arrow listener, so they cannot be expanded.
            layoutContainer.setPadding(containerPadding3, 0, 0, 0)
            layoutContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.user_bg_gray))

            val coursewareSelectItem = (item as CoursewareEntity)
            title.setText(coursewareSelectItem.courseware.name)

            if (coursewareSelectItem.isSelected) {
                checkView.setImageResource(R.drawable.select_check)
            } else {
                checkView.setImageResource(R.drawable.select_uncheck)
            }
            checkView.setOnClickListener {
                if (coursewareSelectItem.isSelected) {
                    coursewareSelectItem.isSelected = false
                } else {
                    deselectAll()
                    coursewareSelectItem.isSelected = true
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Clears the flag on each entity in the list passed to the constructor, casting by itemType.
     * Entities whose type matches none of the four constants are skipped.
     */
    fun deselectAll() {
        entities.forEach {
            when (it.itemType) {
                ITEM_MODULE-> (it as ModuleEntity).isSelected = false
                ITEM_UNIT-> (it as UnitEntity).isSelected = false
                ITEM_TEXTBOOK-> (it as TextbookEntity).isSelected = false
                ITEM_COURSEWARE-> (it as CoursewareEntity).isSelected = false
            }
        }
    }

    /**
     * These are the view-type keys registered in init. Both convert and deselectAll compare each
     * entity's itemType against them.
     */
    companion object Companion {
        val ITEM_MODULE = 101
        val ITEM_UNIT = 102
        val ITEM_TEXTBOOK = 103
        val ITEM_COURSEWARE = 104
    }
}
