// Stand-in for Crashlytics: crash reporting, recording nothing.
package com.crashlytics.android

object Crashlytics {
    /**
     * Records nothing here; the library reports the throwable as a non-fatal event.
     */
    @JvmStatic
    fun logException(throwable: Throwable) {
    }
}
