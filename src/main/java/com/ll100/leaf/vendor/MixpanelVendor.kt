/*
 * Queues events in memory and sends them later. track merges the eventProps of every item into one
 * string map and queues it with the event name. flush drains the queue and passes each pair to
 * AVAnalytics.onEvent, in the order the pairs were queued.
 */
package com.ll100.leaf.vendor

import android.content.Context
import com.avos.avoscloud.AVAnalytics
import com.ll100.leaf.model.EventTrackable

/**
 * Queues tracked events with the merged properties of their items; flush hands them to analytics.
 */
class MixpanelVendor(private val context: Context) {
    private val pending = ArrayList<Pair<String, Map<String, String>>>()

    fun <T : EventTrackable> track(event: String, vararg items: T) {
        val props = HashMap<String, String>()
        // Items are merged left to right, so on a shared key the later item's value wins. Each
        // value is stored as its toString, and a call with no items queues an empty map.
        items.forEach { item -> item.eventProps().forEach { (key, value) -> props[key] = value.toString() } }
        synchronized(pending) { pending.add(event to props) }
    }

    fun <T : EventTrackable> trackEvent(event: String, vararg items: T) {
        track(event, *items)
    }

    fun flush() {
        // The queue is copied and cleared under the lock and then sent outside it, so events
        // tracked during the send wait for the next flush.
        val events = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        events.forEach { (event, props) -> AVAnalytics.onEvent(context, event, props) }
    }
}
