/*
 * Passes only ENDED, which is what makes PlayerEvents.event complete.
 */
package com.ll100.leaf.common

import io.reactivex.functions.Predicate

object EndedPredicate : Predicate<PlayerEvent> {
  override fun test(event: PlayerEvent): Boolean {
    return event == PlayerEvent.ENDED
  }
}
