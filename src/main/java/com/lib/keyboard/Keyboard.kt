/*
 * Adapts the keyboard watcher's show and close callbacks to one Listener. The watcher reports to
 * this object from init onward, and release destroys the watcher.
 */
package com.lib.keyboard

import android.app.Activity
import com.azimolabs.keyboardwatcher.KeyboardWatcher

/**
 * Watches the soft keyboard of an activity and tells the listener when it closes, so an open input
 * can be put away.
 */
class Keyboard(activity: Activity) : KeyboardWatcher.OnKeyboardToggleListener {

    interface Listener {
        fun clearInput()
    }

    private val watcher = KeyboardWatcher(activity)
    private var listener: Listener? = null

    init {
        watcher.setListener(this)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun release() {
        watcher.destroy()
        // Clearing the listener means a close callback that arrives after release calls nothing.
        listener = null
    }

    override fun onKeyboardShown(keyboardSize: Int) {
    }

    override fun onKeyboardClosed() {
        listener?.clearInput()
    }
}
