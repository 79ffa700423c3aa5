/*
 * Builds the spannable text for a fill-in question and records where each blank lands in it.
 * ContentSpanVisitor drives the traversal. Each container element starts a new line group, keyed
 * in lineInfos by cursor.height. Blank elements inside that container append fixed-width image
 * placeholders, and each placeholder's start offset and pixel width go into the current group's
 * inputMapping. cursor.height moves forward once per container, so blanks and the input they read
 * are matched to lines by visiting order.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.BlankElement
import com.ll100.leaf.model.BlankNode
import com.ll100.leaf.model.ContainerElement
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionType

class InputSpanBuilder(env: Context, private val props2: QuestionProps, cursor: Dimensions, textView: HighlightTextView) : ContentSpanVisitor(props2, env, textView) {
    private val block = props2.question
    private val cursor = cursor

    // input group of each line, keyed by line index
    private val lineInfos: MutableMap<Int, InputGroupState> =  HashMap<Int, InputGroupState>()

    fun measureFontHeight() = lineInfos

    /**
     * Resets cursor.width for the new line and registers the group before visiting children, so
     * addSizedSpace can find it under the same cursor.height. The builder length after the
     * children is stored into state.count. The line counter then advances, so the next container
     * gets the next key.
     */
    override fun visitContainerElement(node: ContainerElement) {
        cursor.width = 0

        var groupStart = builder.length
        var state = InputGroupState(groupStart, 0, node)
        lineInfos.put(cursor.height, state)

        node.children.forEach( {
            it.accept(this)
        })

        var groupEnd = builder.length
        state.count = groupEnd
        cursor.height++
    }

    /**
     * Only two question types add a placeholder. For char, every blank gets the narrowest width
     * and advances cursor.width, giving keys 0, 1, 2… within the line. For input, the width comes
     * from the input at index cursor.height. The cast throws if that entry is not a QuestionInput.
     * For input, cursor.width is not advanced. Any other type appends nothing.
     */
    override fun visitBlankElement(node: BlankElement) {
        if (block.type == QuestionType.char) {
            addSizedSpace("xxs")
            cursor.width += 1
        }

        if (block.type == QuestionType.input) {
            var input = block.inputs.get(cursor.height) as QuestionInput
            addSizedSpace(input.size)
        }
    }

    override fun visitBlock(node: BlankNode) {
        var string = node.buildSpannableString(props2)
        builder.append(string)
    }

    /**
     * Appends one "-" character whose ImageSpan draws the blank drawable at the measured width and
     * the drawable's own height. The `!!` throws if the drawable cannot be loaded. When no group
     * exists for the current line, the safe call records nothing.
     */
    fun addSizedSpace(size: String?) {
        var start = builder.length
        var string = SpannableString("-")

        var imageDrawable = ContextCompat.getDrawable(env, R.drawable.testbg_null)!!
        var width = measureWidth(size, props2)

        imageDrawable.setBounds(0, 0, width, imageDrawable.intrinsicHeight)
        var imageSpan = ImageSpan(imageDrawable)
        var end = string.length

        string.setSpan(imageSpan, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.append(string)

        var node = lineInfos.get(cursor.height)
        node?.inputMapping?.put(cursor.width, Pair(start, width))
    }

    companion object {
        /**
         * Sizes are fractions of props.parentWidth, matched case-insensitively. With parentWidth
         * 1000, "xxs" gives 90, "s" 200, "m" 400, "l" 500 and "g" 900. Null or any other string
         * falls back to 200. toInt truncates, so 333 with "xxs" gives 29.
         */
        fun measureWidth(size: String?, props: BaseProps): Int {
            val c = props.parentWidth
            if (size == null) {
                return (c * 0.2).toInt()
            }
            if (size.lowercase() == "xxs") {
                return (c * 0.09).toInt()
            }
            if (size.lowercase() == "s") {
                return (c * 0.2).toInt()
            }
            if (size.lowercase() == "m") {
                return (c * 0.4).toInt()
            }
            if (size.lowercase() == "l") {
                return (c * 0.5).toInt()
            }
            if (size.lowercase() == "g") {
                return (c * 0.9).toInt()
            }
            return (c * 0.2).toInt()
        }

        fun tintDrawable(drawable: Drawable, env: Context): Drawable {
            var tineDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(tineDrawable, ContextCompat.getColor(env, R.color.question_input_color))
            return tineDrawable
        }
    }
}
