// Replacement for ThinDownloadManager's DownloadRequest: what to download, where to, and who hears of it.
package com.thin.downloadmanager

import android.net.Uri

/**
 * Takes any scheme, unlike the library, which rejects URIs other than HTTP and HTTPS.
 */
class DownloadRequest(val uri: Uri) {
    var retryPolicy = DefaultRetryPolicy()
        private set
    var destinationURI: Uri? = null
        private set
    var priority = Priority.NORMAL
        private set
    var downloadListener: DownloadStatusListener? = null
        private set

    fun setRetryPolicy(policy: DefaultRetryPolicy) = apply { retryPolicy = policy }

    fun setDestinationURI(destination: Uri) = apply { destinationURI = destination }

    fun setPriority(priority: Priority) = apply { this.priority = priority }

    fun setDownloadListener(listener: DownloadStatusListener) = apply { downloadListener = listener }

    enum class Priority { LOW, NORMAL, HIGH, IMMEDIATE }
}
