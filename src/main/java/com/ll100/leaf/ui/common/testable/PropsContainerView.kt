/*
 * A vertical container that renders either a question's content or its solution. Each node is
 * visited with a new ContentRenderer, and every layout it produces is appended as a child. The
 * dispatch, refresh and reset methods walk the children and act only on TestableView instances.
 * Divider and details views are skipped.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import org.jetbrains.anko.dip

class PropsContainerView(val env: Context, val bridge: DetailsCallback?) : LinearLayout(env) {
    lateinit var props: QuestionProps

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            val horizontalPadding = 10
            // 10dp of margin on the left and right, none on the top or bottom.
            setMargins(context.dip(horizontalPadding), 0, context.dip(horizontalPadding), 0)
        }

    }

    fun renderContent(props: QuestionProps) {
        // Each render gets its own Dimensions and renderer, so nothing measured carries over
        // between content and solution.
        val renderContext = Dimensions()
        val question = props.question
        val renderer = ContentRenderer(props, env, renderContext, bridge)
        question.formattedContent.forEach { it.accept(renderer) }
        renderer.layouts.forEach { addView(it) }
    }

    fun renderSolution(props: QuestionProps) {
        val renderContext = Dimensions()
        val question = props.question
        val renderer = ContentRenderer(props, env, renderContext, bridge)
        // Throws if the question has no formatted solution. Callers must check for that first.
        question.formattedSolution!!.forEach { it.accept(renderer) }
        renderer.layouts.forEach { addView(it) }
    }

    fun dispatchEvent(event: AnswerDisplayMode) {
        (0 until childCount).forEach {
            val child = getChildAt(it)
            if (child is TestableView) {
                child.onEvent(event)
            }
        }
    }

    fun refreshChildren() {
        (0 until childCount).forEach {
            val child = getChildAt(it)
            if (child is TestableView) {
                child.loadInputGroups()
            }
        }
    }

    fun resetChildren() {
        (0 until childCount).forEach {
            val child = getChildAt(it)
            if (child is TestableView) {
                child.addInputGroupViews()
            }
        }
    }
}
