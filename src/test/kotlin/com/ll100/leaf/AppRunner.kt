/*
 * Drives the whole app once for inspection. It starts StandInServer, grants storage permissions
 * and launches the launcher intent. It then starts every activity the app asked for and prints
 * each screen's class, its texts and the texts of a showing dialog. The server is stopped in
 * finally, whatever the run throws.
 */
package com.ll100.leaf

import android.Manifest
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here (README): the stand-in server, then the manifest's launcher intent under
 * Robolectric, the host; prints the screen reached and its visible texts (and its dialog's). Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun start() {
        val server = StandInServer().start()
        try {
            // The user allows the storage the app asks for, as on a device's permission prompt
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            AppDriver.start<android.app.Activity>(AppDriver.launcherIntent())
            AppDriver.settle(2000)
            // generateSequence calls nextStarted until it returns null. The collected intents are
            // then started in the reverse of the order they came out.
            generateSequence { AppDriver.nextStarted() }.toList().reversed().forEach {
                val screen = AppDriver.start<android.app.Activity>(it)
                AppDriver.settle(1000)
                println("Screen: ${screen.javaClass.name}")
                AppDriver.texts(screen).forEach { println("  $it") }
                // A dialog is printed only while it is still showing, and only through its
                // window's decor view.
                AppDriver.latestDialog()?.takeIf { it.isShowing }?.window?.let { dialog ->
                    AppDriver.texts(dialog.decorView).forEach { println("  [dialog] $it") }
                }
            }
        } finally {
            server.stop()
        }
    }
}
