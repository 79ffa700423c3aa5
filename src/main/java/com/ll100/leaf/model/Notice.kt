/*
 * Published notice with its text, category, publisher, flags and validity window.
 */
package com.ll100.leaf.model

import java.util.Date

import org.joda.time.DateTime

class Notice : Entity() {
    lateinit var publishedAt: Date
    lateinit var expiredAt: Date

    lateinit var title: String
    lateinit var content: String
    lateinit var categoryText: String
    lateinit var category: String
    lateinit var publisherName: String
    var url: String? = null
    var modal: Boolean = false
    var readed: Boolean = false

    /**
     * Compares expiredAt with the current clock on every read, so the result can change over time;
     * it throws if expiredAt was never assigned.
     */
    val isExpired: Boolean
        get() = DateTime(expiredAt).isBeforeNow
}
