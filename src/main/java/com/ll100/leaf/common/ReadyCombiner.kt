/*
 * Emits true only when the event is PREPARED and the buffer flag is true.
 */
package com.ll100.leaf.common

import io.reactivex.functions.BiFunction

object ReadyCombiner : BiFunction<PlayerEvent, Boolean, Boolean> {
  override fun apply(event: PlayerEvent, buffered: Boolean): Boolean {
    return event == PlayerEvent.PREPARED && buffered
  }
}
