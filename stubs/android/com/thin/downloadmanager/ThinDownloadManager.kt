// Replacement for ThinDownloadManager: downloads each request over HTTP to its destination file on a background thread,
// higher priorities first, retrying as its policy allows, and reports to its listener on the main thread.
package com.thin.downloadmanager

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Has no cancel, cancelAll or release, which the library offers.
 */
class ThinDownloadManager {
    private val ids = AtomicInteger()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, PriorityBlockingQueue<Runnable>(11, compareBy { (it as Task).order }))
        .apply { allowCoreThreadTimeOut(true) }

    fun add(request: DownloadRequest): Int {
        val id = ids.incrementAndGet()
        executor.execute(Task(id, request))
        return id
    }

    private inner class Task(val id: Int, val request: DownloadRequest) : Runnable {
        val order = -request.priority.ordinal * 1_000_000L + id

        override fun run() {
            val listener = request.downloadListener
            var failure: Pair<Int, String>? = null
            for (attempt in 0..request.retryPolicy.maxRetries) {
                failure = download { total, done ->
                    val progress = if (total > 0) (done * 100 / total).toInt() else 0
                    mainHandler.post { listener?.onProgress(id, total, done, progress) }
                }
                if (failure == null) break
            }
            mainHandler.post {
                if (failure == null) listener?.onDownloadComplete(id) else listener?.onDownloadFailed(id, failure.first, failure.second)
            }
        }

        /**
         * The failure code is the HTTP status, or 0 for an I/O error, not one of the library's
         * ERROR_ constants.
         */
        private fun download(onProgress: (Long, Long) -> Unit): Pair<Int, String>? {
            val destination = File(request.destinationURI!!.path!!)
            val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            return try {
                connection.connectTimeout = request.retryPolicy.timeoutMs
                connection.readTimeout = request.retryPolicy.timeoutMs
                val status = connection.responseCode
                if (status !in 200..299) return status to "HTTP $status"
                val total = connection.contentLengthLong
                destination.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            onProgress(total, done)
                        }
                    }
                }
                null
            } catch (e: IOException) {
                0 to (e.message ?: e.javaClass.name)
            } finally {
                connection.disconnect()
            }
        }
    }
}
