// Replacement for ThinDownloadManager's DownloadStatusListener: the download's progress and outcome, on the main thread.
package com.thin.downloadmanager

interface DownloadStatusListener {
    fun onDownloadComplete(id: Int)

    fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String)

    fun onProgress(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int)
}
