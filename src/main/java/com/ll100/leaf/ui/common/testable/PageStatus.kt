/*
 * Enumerates the progress states of a page: pending, preview, finished.
 */
package com.ll100.leaf.ui.common.testable

enum class PageStatus {
    PENDING,
    PREVIEW,
    FINISHED
}
