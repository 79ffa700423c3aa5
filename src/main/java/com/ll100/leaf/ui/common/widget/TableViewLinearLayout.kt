/*
 * A vertical LinearLayout that draws the tableview_divider drawable before the first child,
 * between children and after the last, so three children get four dividers.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ll100.bang_chinese.R

class TableViewLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  init {
    orientation = LinearLayout.VERTICAL
    dividerDrawable = ResourcesCompat.getDrawable(resources, R.drawable.tableview_divider, context.theme)
    showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING or LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
  }

}
