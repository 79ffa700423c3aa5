/*
 * Turns styled-text and image nodes into spans and appends them, in visit order, to one shared
 * SpannableStringBuilder that callers read after walking a record. Text nodes get size, colour,
 * underline, weight and ruby spans chosen from the node's style classes merged with the props'
 * classes. Image nodes are sized from CSS-like lengths, clamped to the parent width, and drawn
 * from an inline base64 payload or through UrlImageGetter. The text view passed in is changed as a
 * side effect: ruby text raises its top padding, and it is handed to the overlay span and the
 * image loader.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.Visitor
import com.ll100.leaf.ui.common.widget.DrawableImageSpan
import com.ll100.leaf.ui.common.widget.OffsetImageSpan
import com.ll100.leaf.common.DimensUtil
import java.io.ByteArrayInputStream
import java.util.regex.Pattern
import kotlin.math.ceil
import org.jetbrains.anko.sp

open class ContentSpanVisitor(val props: BaseProps, val env: Context, private val textView: HighlightTextView) : Visitor() {

  /**
   * Accumulates output across every visit call and is never cleared here, so one visitor builds
   * one text.
   */
  val builder = SpannableStringBuilder()

  override fun visitTable(node: StyledText) {
    val string = SpannableString(node.content)

    // Merging means a class on either side applies; each matching class below adds its own span
    // over the whole string, so several can stack.
    val list = node.style + props.style

    node.ruby?.let {
      // Makes room above the line for the ruby overlay: a textSize of 30 gives a top padding of 20
      // pixels.
      textView.setPadding(0, (props.textSize / 2 + 5).toInt(), 0, 0)
      string.setSpan(OverlaySpan(env, it, textView), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    if (list.contains("small")) {
      string.setSpan(RelativeSizeSpan(0.75f), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("big")) {
      string.setSpan(RelativeSizeSpan(1.05f), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("bigger")) {
      string.setSpan(RelativeSizeSpan(1.2f), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("biggest")) {
      string.setSpan(RelativeSizeSpan(1.5f), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("tp-text-danger")) {
      string.setSpan(ForegroundColorSpan(android.graphics.Color.RED), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("tp-text-muted")) {
      string.setSpan(ForegroundColorSpan(ContextCompat.getColor(env, R.color.text_secondary_color)), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("underline")) {
      string.setSpan(UnderlineSpan(), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("strong")) {
      string.setSpan(StyleSpan(Typeface.BOLD), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("emphasis")) {
      string.setSpan(StyleSpan(Typeface.ITALIC), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (list.contains("tp-zh-em")) {
      string.setSpan(DotUnderlineSpan(env), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    builder.append(string)
  }

  override fun visitImageElement(node: ImageElement) {
    val style = props.style + node.style

    // The ratio is width over height, so "4:3" gives 1.333.
    val list = node.ratio.split(":")
    val ratio = list[0].toDouble() / list[1].toDouble()

    // A number followed by a unit, e.g. "1.5em", "-0.2ex", "50%"
    val pattern = Pattern.compile("([-\\d.]+)([\\w%]+)")
    var verticalAlign = 0.0
    var width = 0.0
    var height = 0.0
    // Only em and ex units set an offset; any other unit leaves it at 0.
    node.verticalAlign?.let { text ->
      val matcher = pattern.matcher(text)
      if (matcher.find()) {
        val value = matcher.group(1).toDouble()
        when (matcher.group(2)) {
          "em" -> verticalAlign = (value * props.textSize).toDouble()
          "ex" -> verticalAlign = value * measureFontHeight()
        }
      }
    }
    node.width?.let { text ->
      val matcher = pattern.matcher(text)
      if (matcher.find()) {
        width = matcher.group(1).toDouble()
        when (matcher.group(2)) {
          "%" -> width *= DimensUtil.percentUnit(env)
          "em" -> width *= DimensUtil.emUnit(env, props.textSize)
          "ex" -> width *= measureFontHeight()
        }
        // A width alone derives the height: a width of 300 with ratio 4:3 gives a height of 225.
        height = width / ratio
      }
    }

    // Parsed after width, so when both are given the height wins and the width is recomputed from
    // it; a percent height keeps its raw number.
    node.height?.let { text ->
      val matcher = pattern.matcher(text)
      if (matcher.find()) {
        height = matcher.group(1).toDouble()
        when (matcher.group(2)) {
          "em" -> height *= DimensUtil.emUnit(env, props.textSize)
          "ex" -> height *= measureFontHeight()
        }
        width = height * ratio
      }
    }

    // Clamping keeps the ratio: with parentWidth 200, a 300x225 image becomes 200x150.
    if (width > props.parentWidth) {
      width = props.parentWidth.toDouble()
      height = width / ratio
    }

    // The image span covers these characters in place of visible text.
    val string = SpannableString("* ")

    val iWidth = width.toInt()
    val iHeight = height.toInt()

    // Inline base64 image given as a data URI
    if (node.src.startsWith("data")) {
      val src = node.src
      // Everything after the first comma is the base64 payload of the data URI.
      val startIndex = node.src.indexOf(",") + 1
      val data = Base64.decode(src.substring(startIndex).toByteArray(), Base64.DEFAULT)
      val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(data))
      val resources = env.resources
      val drawable = BitmapDrawable(resources, bitmap)
      drawable.setBounds(0, 0, iWidth, iHeight)
      // The offset is the truncated vertical-align value converted as sp.
      val span = OffsetImageSpan(drawable, env.sp(verticalAlign.toInt()))
      string.setSpan(span, 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      builder.append(string)
    } else {
      val imageGetter = UrlImageGetter(textView, env, iWidth, iHeight)
      // The tint comes from the merged style classes and falls back to the props text colour.
      val drawable = imageGetter.loadImage(node.src, getStyleColor(style) ?: props.textColor, node.formula)
      drawable.setBounds(0, 0, iWidth, iHeight)
      string.setSpan(DrawableImageSpan(drawable), 0, string.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
      builder.append(string)
    }
  }

  /**
   * Returns the rounded-up line height in pixels for the props text size; ascent is negative, so
   * an ascent of -28.1 and a descent of 7.4 give 36.
   */
  private fun measureFontHeight(): Double {
    val paint = Paint()
    paint.textSize = props.textSize
    val fontMetrics = paint.fontMetrics
    return ceil((fontMetrics.descent - fontMetrics.ascent).toDouble())
  }

  /**
   * Danger takes precedence over muted; null means no style colour, which lets the caller choose a
   * fallback.
   */
  fun getStyleColor(style: List<String>): Int? {
    return if (style.contains("tp-text-danger")) {
      ContextCompat.getColor(env, R.color.red)
    } else if (style.contains("tp-text-muted")) {
      ContextCompat.getColor(env, R.color.text_secondary_color)
    } else {
      null
    }
  }
}
