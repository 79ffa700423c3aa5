/*
 * Renders a question's formatted content tree into a list of views. A document block becomes a
 * TestableView whose text is built by InputSpanBuilder from the children. Before the children, the
 * renderer can put the question number, a "[批改]" marker and a speakable prefix. Sections become
 * expandable details views, and paragraphs become thin gray divider lines. Callers read layouts
 * after visiting all nodes.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Block
import com.ll100.leaf.model.Element
import com.ll100.leaf.model.Paragraph
import com.ll100.leaf.model.Section
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.Visitor
import org.jetbrains.anko.dip

class ContentRenderer(private val props: QuestionProps, private val env: Context, private val renderContext: Dimensions, private val bridge: DetailsCallback?) : Visitor() {
    val layouts: MutableList<RelativeLayout> = mutableListOf()

    /**
     * These flags belong to the renderer, so across several visited documents the number text and
     * the speakable prefix are each set only once.
     */
    private var contentTextAdded = false
    private var accessibilityAdded = false
    private var pendingItems = mutableListOf<Element>()

    override fun visitDocument(node: Block) {
        val questionView = TestableView(env, props, renderContext, bridge)
        // The span builder works on a duplicate of props and writes into the TestableView's own
        // text view.
        val builder = InputSpanBuilder(env, props.duplicate(), renderContext, questionView.textView)

        val children = node.children

        props.formatQuestionNo()?.let {
            val styledText = StyledText()
            // Later documents still get a StyledText here, but its content is left unset.
            if (!contentTextAdded) {
                styledText.content = it
                contentTextAdded = true
            }
            pendingItems.add(styledText)
        }

        // The marker appears only when the display props and the question itself both ask for
        // manual checking.
        if (props.manualCheck && props.question.manualCheck) {
            val styledText = StyledText()
            styledText.content = "[批改] "
            styledText.style += "tp-text-muted"
            pendingItems.add(styledText)
        }

        if (props.question.contentAccessibility != null && !accessibilityAdded) {
            val speakableBuilder = SpeakableSpanBuilder(env, questionView.textView, builder.builder)
            accessibilityAdded = true
            pendingItems.add(speakableBuilder)
        }

        // 确保 pending Items 插入正确的位置
        val merged = pendingItems + children
        // Clearing here stops the prefix items from being repeated in the next document's text.
        pendingItems.clear()
        merged.forEach { it.accept(builder) }

        questionView.showText(builder.builder, builder.measureFontHeight())
        layouts.add(questionView)
    }

    override fun visitInline(node: Section) {
        QuestionContentDetailsView(env, node.summary, node.children)
            .let { it.populate();layouts.add(it) }
    }

    override fun visitTextNode(node: Paragraph) {
        // 使用添加分割线的形式来表示换段
        RelativeLayout(env).apply {
            // The line is 1dp high, but its 30 top and bottom margins are raw pixels.
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, env.dip(1)).apply {
                setMargins(0, 30, 0, 30)
            }
            setBackgroundColor(ContextCompat.getColor(env, R.color.line_gray))
            layouts.add(this)
        }
    }
}
