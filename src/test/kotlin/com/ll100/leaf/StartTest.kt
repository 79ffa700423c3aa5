/*
 * Tests the app's start against a StandInServer that is started before and stopped after every
 * test, so each test sees a fresh server. No account leads to the login screen, and each seeded
 * login reaches its role's main screen. A relaunch refreshes the saved account.
 */
package com.ll100.leaf

import android.app.Activity
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun withoutAnAccountTheLauncherOpensTheLoginScreen() {
        AppDriver.start<Activity>(AppDriver.launcherIntent())
        AppDriver.follow<SessionActivity>()
    }

    @Test
    fun theSeededStudentReachesTheStudentMainScreen() {
        AppDriver.login<StudentMainActivity>("student", "student123")
    }

    @Test
    fun theSeededTeacherReachesTheTeacherMainScreen() {
        AppDriver.login<TeacherMainActivity>("teacher", "teacher123")
    }

    @Test
    fun theStartRefreshesTheSavedAccount() {
        val store = AppDriver.login<TeacherMainActivity>("teacher", "teacher123").userStore
        AppDriver.settle()
        // Changes the saved name locally, so the test can tell whether the relaunch fetched the
        // account again.
        store.account.value = store.account.value!!.apply { name = "旧名字" }
        val launch = AppDriver.start<Activity>(AppDriver.launcherIntent())
        // Passes once the name is back to the one the server holds.
        AppDriver.waitUntil("the saved account refreshed") { store.account.value!!.name == "张老师" }
        // The last broadcast with the push action must target the app's own package.
        assertEquals(launch.packageName, shadowOf(launch).broadcastIntents.last { it.action == "com.ll100.leaf.PUSH_BACKGROUND" }.`package`)
    }
}
