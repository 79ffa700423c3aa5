/*
 * Passes only events found in the given array, so an empty array rejects every event.
 */
package com.ll100.leaf.common

import io.reactivex.functions.Predicate

class EventInFilter(private val events: Array<out PlayerEvent>) : Predicate<PlayerEvent> {
  override fun test(playerEvent: PlayerEvent): Boolean {
    return arrayListOf(*events).contains(playerEvent)
  }
}
