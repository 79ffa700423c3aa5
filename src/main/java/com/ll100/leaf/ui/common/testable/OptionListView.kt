/*
 * Stacks one OptionItemView per question option vertically and keeps them in itemViews by option
 * value. bindOptions preselects the option matching the first input's saved answer and wires
 * clicks. dispatchEvent passes answer-display events down to every option child.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionOption

class OptionListView(context: Context): LinearLayout(context) {
    init {
        orientation = LinearLayout.VERTICAL
    }

    public var itemViews: MutableMap<String, OptionItemView> = HashMap()

    @Suppress("UNCHECKED_CAST")
    fun bindOptions(props: QuestionProps) {
        val presenter = props.presenter
        val block = props.question
        var inputs = block.inputs
        val options: List<QuestionOption> = block.options
        val input = inputs[0]
        // The answer is read once, before the loop, so only the option whose value equals its text
        // starts selected.
        var answer = presenter!!.answerMap[input.id] as QuestionAnswer?
        val text = answer?.answerText

        options.forEach {
            val itemView = OptionItemView(context)

            itemView.bindOption(it, props)

            // map each option value to its item view
            itemViews.put(it.value, itemView)

            if (it.value == text) {
                itemView.select()
            }

            // items take no clicks while playing
            if (presenter.isPlaying == false) {
                // Clearing every item first keeps at most one visual selection. Inside this
                // listener, `it` is the outer option, so the callback receives the first input and
                // that option's value. It does nothing unless onUserInput was set on the item.
                itemView.setOnClickListener { _ ->
                    itemViews.forEach { it.value.deselect() }

                    itemView.onUserInput?.invoke(input, it.value)
                }
            }
            addView(itemView)
        }
    }

    /**
     * Walks children by index and skips any that are not OptionItemView.
     */
    fun dispatchEvent(event: AnswerDisplayMode) {
        (0..childCount - 1).forEach {
            val child = getChildAt(it)
            if (child is OptionItemView) {
                child.onCheckResult(event)
            }
        }
    }
}
