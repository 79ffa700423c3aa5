/*
 * Runs as an entry point that routes and then finishes: it applies an optional logo from the
 * launching intent, restores the cached account and opens the login, student or teacher home
 * screen, then passes any data URI to the application's deep-link router. Restore and the
 * user-data refresh happen only when the launch state equals 1. Every home route also sends a
 * version broadcast to this app.
 */
package com.ll100.leaf.ui.common

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.account.SessionActivity
import org.jetbrains.anko.intentFor
import java.io.File

class LaunchActivity : BaseActivity() {
    override fun onSessionReady(savedInstanceState: Bundle?) {
        mainApplication.updateLogo(getLogoFile())

        if (!needsSetup()) {
            restoreSession()
            refreshUserData()
        }

        // Link handling runs after the home screen has been started, so the router acts on top of
        // the restored session; with no data URI this block is skipped.
        val appLinkIntent = intent
        val appLinkAction = appLinkIntent.data
        if (appLinkAction != null) {
            val leafApplication = mainApplication
            val deepLinkRouter = leafApplication.deepLinkRouter()
            deepLinkRouter.handleUri(appLinkAction)
        }

        finish()
    }

    private fun needsSetup(): Boolean {
        return mainApplication.launchState().value() != 1
    }

    private fun restoreSession() {
        val account = loadCachedAccount()
        if (account != null) {
            userStore.login(account)
        }
        routeToHome(account)
    }

    private fun loadCachedAccount(): Account? {
        return userStore.account.value
    }

    /**
     * Picks the target by account: null goes to SessionActivity, a student to StudentMainActivity,
     * anyone else to TeacherMainActivity. When navigation is disabled in settings nothing is
     * started, but the activity still finishes and the version broadcast still goes out.
     */
    private fun routeToHome(account: Account?) {
        when {
            account == null -> {
                if (!settings.isNavigationDisabled()) {
                    val intent = intentFor<SessionActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                }
                finish()
                sendVersionBroadcast()
            }
            account.isStudent -> {
                if (!settings.isNavigationDisabled()) {
                    val intent = intentFor<StudentMainActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                }
                finish()
                sendVersionBroadcast()
            }
            else -> {
                if (!settings.isNavigationDisabled()) {
                    val intent = intentFor<TeacherMainActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                }
                finish()
                sendVersionBroadcast()
            }
        }
    }

    fun sendVersionBroadcast() {
        val intent = Intent()
        intent.action = VersionBroadcastReceiver.broadcastAction()
        // Setting the package limits delivery to receivers inside this app.
        intent.`package` = this.packageName
        sendBroadcast(intent)
    }

    fun getLogoFile(): File? {
        // Returns null when the extra is absent or names a file that does not exist, so updateLogo
        // gets either an existing file or null.
        val logoPath = intent.getStringExtra("logoPath")
        logoPath?.let {
            val logoFile = File(logoPath)
            if (logoFile.exists()) {
                return logoFile
            }
        }
        return null
    }

    private fun refreshUserData() {
        val intent = Intent("com.ll100.leaf.PUSH_BACKGROUND")
        intent.putExtra("com.avos.avoscloud.Data", "{\"event\" : \"user_refresh\"}")
        intent.`package` = this.packageName
        sendBroadcast(intent)

        // 结果与错误均忽略
        userStore.subjects.requestDefault().subscribe({ }, { })
    }
}
