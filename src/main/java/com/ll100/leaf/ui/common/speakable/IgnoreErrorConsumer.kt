package com.ll100.leaf.ui.common.speakable

import io.reactivex.c.d_2

/**
 * Error consumer that discards every throwable, used where a failed stream should not affect the
 * UI.
 */
object IgnoreErrorConsumer : d_2<Throwable> {
  override fun a(t: Throwable?) { /* Ignore */ }
}
