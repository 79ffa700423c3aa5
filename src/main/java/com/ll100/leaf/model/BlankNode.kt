/*
 * An element whose default spannable text is empty; visitors handle it through visitBlock, which
 * subclasses can build on by overriding.
 */
package com.ll100.leaf.model

import android.text.SpannableString

open class BlankNode: Element() {

    open fun buildSpannableString(props: Any): SpannableString {
        return SpannableString("")
    }

    override fun accept(visitor: Visitor) {
        visitor.visitBlock(this)
    }
}
