/*
 * Compares the server's version list with the installed versionName and starts
 * UpdateDialogActivity, passing the update type, notes, download URL and version name as extras.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ll100.leaf.client.AndroidAppVersionDetail
import com.ll100.leaf.ui.common.other.UpdateDialogActivity

/**
 * Asks the server for the app's versions; a newer one opens the update dialog, forced when the
 * running version has expired.
 */
class VersionBroadcastReceiver : BroadcastReceiver() {
    /**
     * Extra keys and update-type values shared with the dialog that reads them.
     */
    companion object {
        fun broadcastAction() = "com.ll100.leaf.CHECK_VERSION"
        fun extraUpdateType() = "update_type"
        fun extraMessage() = "message"
        fun extraDownloadUrl() = "download_url"
        fun extraVersionName() = "version_name"
        fun updateTypeOptional() = 1
        fun updateTypeForced() = 2
    }

    override fun onReceive(context: Context, intent: Intent) {
        val application = context.applicationContext as MainApplication
        val currentVersion = application.loadPackageInfo().versionName
        val request = AndroidAppVersionDetail().buildMultipartBuilder()
        application.getLeafClient().invoke(request).subscribe({ versions ->
            val latest = versions.maxOrNull()
            if (latest != null && latest.compareTo(currentVersion) > 0) {
                // The update is forced only when the list holds an expired entry equal to the
                // installed version; if the installed version is absent or not expired, the update
                // is optional.
                val forced = versions.any { it.expired && it.compareTo(currentVersion) == 0 }
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // an activity from it.
                val updateIntent = Intent(context, UpdateDialogActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(extraUpdateType(), if (forced) updateTypeForced() else updateTypeOptional())
                        .putExtra(extraMessage(), latest.notes)
                        .putExtra(extraDownloadUrl(), latest.downloadUrl)
                        .putExtra(extraVersionName(), latest.version)
                context.startActivity(updateIntent)
            }
        }, {})
    }
}
