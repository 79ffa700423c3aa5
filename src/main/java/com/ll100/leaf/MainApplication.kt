/*
 * Builds the app-wide services once in onCreate and hands them out through getters to the rest of
 * the app. The order matters: settings and session come from the shared preferences, the API
 * client needs both plus the user agent and properties, and the account cache needs the client.
 * The deep-link router and settings sync are then registered as account lifecycle listeners, and
 * the launch state is set last.
 */
package com.ll100.leaf

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.core.ApiClient
import com.ll100.leaf.core.AppCache
import com.ll100.leaf.core.LeafConfig
import com.ll100.leaf.core.SessionStore
import com.ll100.leaf.vendor.MixpanelVendor
import com.ll100.leaf.vendor.SchemeRouter
import com.ll100.leaf.vendor.SettingsSync
import okhttp3.OkHttpClient
import java.io.File
import java.lang.ref.WeakReference
import java.util.Properties

class MainApplication : Application() {
    private lateinit var settings: LeafConfig
    private lateinit var session: SessionStore
    private lateinit var leafClient: ApiClient
    private lateinit var userStore: AppCache
    private lateinit var mixpanel: MixpanelVendor
    private val schemeRouter = SchemeRouter()
    private val settingsSync = SettingsSync()
    private val activityTracker = ActivityTracker()
    private val launchState = LaunchState()

    override fun onCreate() {
        super.onCreate()
        val preferences = getSharedPreferences("leaf", Context.MODE_PRIVATE)
        val properties = Properties()
        // Each open yields a fresh stream, because loading the properties consumes the first one.
        assets.open("leaf.properties").use { properties.load(it) }
        settings = assets.open("leaf.properties").use { LeafConfig.create(it, preferences, filesDir) }
        session = SessionStore(preferences)
        val userAgent = "Leaf/${loadPackageInfo().versionName} (Android ${Build.VERSION.RELEASE})"
        leafClient = ApiClient(OkHttpClient(), settings.leafApiBaseUrl, session, userAgent, properties)
        userStore = AppCache(leafClient, preferences, session)
        mixpanel = MixpanelVendor(this)

        schemeRouter.setApplication(this)
        settingsSync.setSettings(settings)
        userStore.addLifecycleListener(schemeRouter)
        userStore.addLifecycleListener(settingsSync)
        // Set only after every service exists; @Volatile makes the change visible to other threads
        // that read value().
        launchState.state = 1
    }

    /**
     * The lateinit getters throw if they are called before onCreate has run.
     */
    fun getLeafClient(): ApiClient = leafClient

    fun getMixpanel(): MixpanelVendor = mixpanel

    fun getSession(): TokenHolder = session

    fun getUserStore(): AppCache = userStore

    fun getSettings(): LeafConfig = settings

    // Runs the action once the stored session has been restored
    fun execute(runnable: Runnable) {
        session.runIfPresent(runnable)
    }

    fun launchState(): LaunchState = launchState

    fun deepLinkRouter(): SchemeRouter = schemeRouter

    fun activityTracker(): ActivityTracker = activityTracker

    fun loadPackageInfo(): PackageInfo = packageManager.getPackageInfo(packageName, 0)

    /**
     * Null when no logo has yet been saved under the name that updateLogo writes.
     */
    fun customLogoFile(): File? = File(filesDir, "custom_logo").takeIf { it.exists() }

    // A logo handed over at launch is kept for later starts; without one the kept logo stays
    fun updateLogo(logoFile: File?) {
        // Overwrite is on, so a newer logo replaces the stored one.
        logoFile?.copyTo(File(filesDir, "custom_logo"), true)
    }

    class LaunchState {
        @Volatile var state = 0

        fun value(): Int = state
    }

    class ActivityTracker {
        /**
         * A weak reference, so tracking doesn't keep a finished activity alive; it is null until
         * track is first called.
         */
        var current: WeakReference<Activity>? = null
            private set

        fun track(activity: Activity) {
            current = WeakReference(activity)
        }
    }
}
