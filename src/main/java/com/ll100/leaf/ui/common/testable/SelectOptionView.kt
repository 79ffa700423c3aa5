/*
 * Lays out each option as a tappable chip in a FlowLayout. Every chip is rendered through
 * ContentSpanVisitor with screen-width BaseProps, and tapping it reports the option value through
 * onSelect. Each setup call clears existing chips first, so repeated calls replace the list rather
 * than appending to it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.QuestionOption
import com.ll100.leaf.model.StyledText
import com.nex3z.flowlayout.FlowLayout
import org.jetbrains.anko.dip
import kotterknife.bindView

class SelectOptionView(context: Context): RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.question_option_select_view, this)
    }

    /**
     * The lazy binding resolves on first access, which comes after the layout is inflated in init.
     */
    val flowLayout: FlowLayout by bindView(R.id.flow_layout)
    var onSelect: ((String) -> Unit)? = null

    fun setup(options: List<QuestionOption>) {
        flowLayout.removeAllViews()
        val width = DimensUtil.getScreenWidth(context)
        val textColor = ContextCompat.getColor(context, R.color.white)
        val baseProps = BaseProps(17.0f, width, -1L, textColor)

        options.forEach { option ->
            val textView = HighlightTextView(context, baseProps)

            var visitor = ContentSpanVisitor(baseProps, context, textView)

            // An option without formatted content is wrapped in a StyledText carrying its plain
            // value, so every option goes through the same visitor path.
            if (option.formattedContent.isEmpty()) {
                var node = StyledText()
                node.content = option.value
                node.accept(visitor)
            } else {
                option.formattedContent.forEach {
                    it.accept(visitor)
                }
            }

            textView.text = visitor.builder
            textView.setBackgroundResource(R.drawable.label_bg)
            // The size and color set here override the 17f size and white color passed in
            // BaseProps, for the view itself.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            textView.setPadding(context.dip(12.0f), context.dip(6.0f), context.dip(12.0f), context.dip(6.0f))
            textView.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
            // onSelect is read when the tap happens, so a callback assigned after setup still
            // receives taps. A null callback ignores them.
            textView.setOnClickListener { onSelect?.invoke(option.value) }

            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These margins are raw pixels, unlike the dip-converted padding above.
            layoutParams.setMargins(10, 0, 10, 0)
            textView.layoutParams = layoutParams


            flowLayout.addView(textView)
        }
    }
}
