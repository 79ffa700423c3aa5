/*
 * A vertical list that renders records into child views through TestableViewRenderer and forwards
 * display-mode events to its highlight text children.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import com.ll100.leaf.model.BaseRecord
import org.jetbrains.anko.dip

class SummaryListView(val env: Context) : LinearLayout(env) {
  var onItemClick: (() -> Unit)? = null

  init {
    orientation = LinearLayout.VERTICAL
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      setMargins(context.dip(10), 0, context.dip(10), 0)
    }
  }

  /**
   * Appends rather than replaces, so calling it twice adds the views a second time.
   */
  fun populate(formattedContent: List<BaseRecord>, props: BaseProps) {
    val renderer = TestableViewRenderer(props, env)
    for (record in formattedContent) {
      record.accept(renderer)
    }
    for (view in renderer.views) {
      val params = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
      ).also {
        it.setMargins(0, 10, 0, 10)
      }
      // Views that already have layout params keep them; the rest get full width with 10-pixel
      // vertical margins.
      if (view.layoutParams == null) {
        view.layoutParams = params
      }
      // Every child sends its click to the same onItemClick callback, which may be null.
      view.setOnClickListener {
        onItemClick?.invoke()
      }
      addView(view)
    }
  }

  fun dispatchEvent(event: AnswerDisplayMode) {
    for (i in 0 until childCount) {
      val view = getChildAt(i)
      // Children of other types do not receive events.
      if (view is HighlightTextView) {
        view.handleEvent(event)
      }
    }
  }
}
