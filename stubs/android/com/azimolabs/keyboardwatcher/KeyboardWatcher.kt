// Replacement for KeyboardWatcher: tells its listener when the soft keyboard covers or frees part of the Activity's window.
package com.azimolabs.keyboardwatcher

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardWatcher(activity: Activity) {
    private val rootView: View = activity.window.decorView
    private var listener: OnKeyboardToggleListener? = null
    private var keyboardShown = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Rect()
        rootView.getWindowVisibleDisplayFrame(visible)
        val covered = rootView.height - visible.bottom
        if (covered > rootView.height / 4) {
            if (!keyboardShown) {
                keyboardShown = true
                listener?.onKeyboardShown(covered)
            }
        } else if (keyboardShown) {
            keyboardShown = false
            listener?.onKeyboardClosed()
        }
    }

    /**
     * There is no soft input mode check here, whereas the library throws an
     * IllegalArgumentException unless the activity uses adjustResize.
     */
    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun setListener(listener: OnKeyboardToggleListener) {
        this.listener = listener
    }

    fun destroy() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        listener = null
    }

    interface OnKeyboardToggleListener {
        fun onKeyboardShown(keyboardSize: Int)

        fun onKeyboardClosed()
    }
}
