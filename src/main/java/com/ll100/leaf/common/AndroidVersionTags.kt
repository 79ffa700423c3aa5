/*
 * Returns a one-element tag list naming the running device's Android SDK level.
 */
package com.ll100.leaf.common

import android.os.Build

object AndroidVersionTags {

    val platformTags: List<String>
        get() {
            return listOf("ANDROID${Build.VERSION.SDK_INT}")
        }
}
