// Replacement for VectorCompatTextView: an AppCompat TextView whose compound drawables the callers set themselves.
package com.xw.repo

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * Reads none of the library's drawable Compat attributes.
 */
open class VectorCompatTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)
