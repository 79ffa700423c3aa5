/*
 * Overrides both setSelection variants so that picking the current position again still calls the
 * item-selected listener, with the same arguments a real change would pass.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet

/**
 * A spinner that tells its listener about a selection even when the same item is picked again.
 */
class RepeatSelectedSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSpinner(context, attrs) {
    override fun setSelection(position: Int) {
        // This is read before super runs. The base spinner does not call the listener when the
        // position is unchanged, so the call below does it instead.
        val reselected = position == selectedItemPosition
        super.setSelection(position)
        if (reselected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val reselected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (reselected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
