// Replacement for ThinDownloadManager's DefaultRetryPolicy: the timeout of each try and how many tries follow a failed one.
package com.thin.downloadmanager

class DefaultRetryPolicy(val timeoutMs: Int = 5000, val maxRetries: Int = 1)
