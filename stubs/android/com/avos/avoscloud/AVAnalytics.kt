// Stand-in for LeanCloud's AVAnalytics: page, screen and event tracking, recording nothing.
package com.avos.avoscloud

import android.content.Context

object AVAnalytics {
    @JvmStatic
    fun onResume(context: Context) {
    }

    @JvmStatic
    fun onPause(context: Context) {
    }

    @JvmStatic
    fun onFragmentStart(pageName: String) {
    }

    @JvmStatic
    fun onFragmentEnd(pageName: String) {
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String, attributes: Map<String, String>) {
    }
}
