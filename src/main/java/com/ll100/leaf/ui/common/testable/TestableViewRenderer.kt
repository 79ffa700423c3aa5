/*
 * Turns a content tree into a list of Android views by visiting its nodes. A document node becomes
 * one text view with clickable links. A HeadingNode becomes a bold text view scaled by its level,
 * and a Paragraph node becomes a thin gray divider. Child nodes are turned into styled text by a
 * ContentSpanVisitor writing into its builder. Each view is appended to views in visit order.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Block
import com.ll100.leaf.model.HeadingNode
import com.ll100.leaf.model.Paragraph
import com.ll100.leaf.model.Visitor
import org.jetbrains.anko.dip

open class TestableViewRenderer(private val props: BaseProps, private val env: Context) : Visitor()  {
    /**
     * Collects views in the order the nodes are visited; callers read it after the tree has been
     * traversed.
     */
    val views: MutableList<View> = ArrayList()

    override fun visitDocument(node: Block) {
        val spanVisitor:ContentSpanVisitor
        val view = HighlightTextView(env, props)
        view.movementMethod = LinkMovementMethod.getInstance()
        spanVisitor = ContentSpanVisitor(props.copy(), env, view)
        // The loop variable shadows the parameter; each child renders its spans into the same
        // builder.
        for (node in node.children) {
            node.accept(spanVisitor)
        }
        view.text = spanVisitor.builder
        view.setTextColor(props.textColor)
        views.add(view)
    }

    override fun visitParagraph(node: HeadingNode) {
        val spanVisitor:ContentSpanVisitor
        val view = HighlightTextView(env, props)
        val props = this.props.copy()
        // Adding strong to the copied props makes the heading text bold.
        props.style.add("strong")
        spanVisitor = ContentSpanVisitor(props, env, view)
        for (node in node.children) {
            node.accept(spanVisitor)
        }
        view.text = spanVisitor.builder
        view.setTextColor(this.props.textColor)
        // Levels 1 and 2 scale by 1.5, 3 by 1.2, 4 by 1.05, and other levels stay unchanged; for
        // example a size of 16 at level 1 becomes 24.
        if (node.level == 1) {
            props.textSize = props.textSize * 1.5f
        } else if (node.level == 2) {
            props.textSize = props.textSize * 1.5f
        } else if (node.level == 3) {
            props.textSize = props.textSize * 1.2f
        } else if (node.level == 4) {
            props.textSize = props.textSize * 1.05f
        }
        view.textSize = props.textSize
        views.add(view)
    }

    override fun visitTextNode(node: Paragraph) {
        // Renders a thin horizontal divider line
        val hr = RelativeLayout(env)
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, env.dip(1))
        // The height is one dip, but these 30 top and bottom margins are raw pixels.
        lp.setMargins(0, 30, 0, 30)
        hr.layoutParams = lp
        hr.setBackgroundColor(ContextCompat.getColor(env, R.color.line_gray))
        views.add(hr)
    }
}
