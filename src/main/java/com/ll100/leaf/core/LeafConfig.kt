/*
 * Builds the app's runtime configuration from a properties stream and stored preference flags, and
 * chooses the API base URL and credentials. create runs the steps in a fixed order: load
 * properties, read the default base URL, reset the recording directory, read flags, and switch to
 * staging values when teacher mode is on. The teacher-mode and theme setters persist to
 * SharedPreferences but do not re-run that selection, so a change to the URL only shows up on the
 * next create.
 */
package com.ll100.leaf.core

import android.content.SharedPreferences
import com.ll100.bang_chinese.R
import java.io.File
import java.io.InputStream
import java.util.Properties

class LeafConfig(private val sharedPreferences: SharedPreferences) {
    lateinit var recordingDir: File
    lateinit var leafApiBaseUrl: String
    var isStaging: Boolean = false
    var isDebugEnabled: Boolean = false
    var isTeacherMode: Boolean = false
        /**
         * This flag is stored under the "staging" preference key, so turning it on selects the
         * staging URL and credentials the next time create runs.
         */
        private set

    private var theme: String? = null

    var apiKey: String = "YOUR_API_KEY"
    var apiSecret: String = "YOUR_API_SECRET"

    private val config: Properties = Properties()


    companion object {
        private val STAGING_KEY = "staging"
        private val THEME_KEY = "theme"
        private val NAVIGATION_DISABLED_KEY = "navigation_disabled"

        // loadConfig must come before both URL reads, and loadFlags must come before the
        // teacher-mode check, because each later step reads what an earlier one set.
        fun create(configFile: InputStream, sharedPreferences: SharedPreferences, filesDir: File): LeafConfig {
            val leafConfig = LeafConfig(sharedPreferences)

            leafConfig.loadConfig(configFile)
            leafConfig.loadApiBaseUrl()
            leafConfig.prepareRecordingDir(filesDir)
            leafConfig.loadFlags()
            if (leafConfig.isTeacherMode) {
                leafConfig.useStagingConfig()
            }

            return leafConfig
        }
    }

    fun saveTeacherMode(value: Boolean) {
        isTeacherMode = value

        val edit = sharedPreferences.edit()
        edit.putBoolean(STAGING_KEY, value)
        edit.apply()
    }

    fun saveTheme(value: String?) {
        theme = value

        val edit = sharedPreferences.edit()
        edit.putString(THEME_KEY, value)
        edit.apply()
    }

    fun loadConfig(configFile: InputStream) {
        config.load(configFile)
    }

    fun loadApiBaseUrl() {
        leafApiBaseUrl = config.getProperty("LEAF_API_BASE_URL")
    }

    /**
     * Any existing directory is deleted together with its contents, so every create starts with an
     * empty RecordingCache. mkdir creates only the last path level.
     */
    fun prepareRecordingDir(filesDir: File) {
        recordingDir = File(filesDir.absolutePath + "/RecordingCache")
        if (recordingDir.exists()) {
            recordingDir.deleteRecursively()
        }
        recordingDir.mkdir()
    }

    fun getThemeResId(): Int? {
        return if (theme == "teacher") R.style.TeacherTheme else null
    }

    // While this stored flag is on, screens finish without opening the next screen
    fun isNavigationDisabled(): Boolean {
        return sharedPreferences.getBoolean(NAVIGATION_DISABLED_KEY, false)
    }

    // Reads the stored flags without writing them back
    private fun loadFlags() {
        isTeacherMode = sharedPreferences.getBoolean(STAGING_KEY, false)
        theme = sharedPreferences.getString(THEME_KEY, null)
    }

    private fun useStagingConfig() {
        apiKey = "YOUR_STAGING_API_KEY"
        apiSecret = "YOUR_STAGING_API_SECRET"
        // This overrides the URL that loadApiBaseUrl set, so it has to run after it.
        leafApiBaseUrl = config.getProperty("STAGING_API_BASE_URL")
    }
}
