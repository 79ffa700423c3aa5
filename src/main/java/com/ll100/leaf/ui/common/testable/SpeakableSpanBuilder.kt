/*
 * Builds the speakable blank: an accessibility icon over the first character, plus a SpeakableSpan
 * over that same character. The span's start is the builder's length at build time. It therefore
 * matches the icon position only when the returned string is appended to the end of that same
 * builder.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.BlankNode
import com.ll100.leaf.ui.common.widget.DrawableImageSpan

class SpeakableSpanBuilder(val env: Context,
                           val textView: HighlightTextView,
                           val builder: SpannableStringBuilder) : BlankNode() {
  override fun buildSpannableString(props: Any): SpannableString {
    val string = SpannableString("*  ")
    val drawable = ContextCompat.getDrawable(env, R.drawable.ic_accessibility)!!
    val tintDrawable = InputSpanBuilder.tintDrawable(drawable, env)
    tintDrawable.setBounds(0, 0, tintDrawable.intrinsicWidth, tintDrawable.intrinsicHeight)
    string.setSpan(DrawableImageSpan(tintDrawable), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    // props must be QuestionProps; any other type throws ClassCastException.
    string.setSpan(SpeakableSpan(builder.length, textView, builder, props as QuestionProps, env), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return string
  }
}
