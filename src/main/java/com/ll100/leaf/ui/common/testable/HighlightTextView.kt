/*
 * A text view for entry content that switches to the warning color while an EntryRef event names
 * its own entryId, and returns to the normal text color when an EntryRef names another entry.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.text.method.LinkMovementMethod
import com.ll100.bang_chinese.R

class HighlightTextView(val env: Context, val props: BaseProps) : AppCompatTextView(env) {
  /**
   * Tracks the current color state, so repeated events with the same outcome skip recoloring and
   * invalidate.
   */
  var highlight = false

  init {
    setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
    textSize = props.textSize
    movementMethod = LinkMovementMethod.getInstance()
    setLineSpacing(5F, 1F)
  }

  fun handleEvent(event: AnswerDisplayMode) {
    when (event) {
      is EntryRef -> applyHighlight(event)
    }
  }

  fun applyHighlight(event: EntryRef) {
    if (event.entryId == props.entryId) {
      if (highlight == false) {
        highlight = true
        setTextColor(ContextCompat.getColor(env, R.color.warning))
        invalidate()
      }
    } else if(highlight == true) {
      highlight = false
      setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
      invalidate()
    }
  }
}
