/*
 * Error consumer that discards every Throwable passed to it.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
  override fun accept(t: Throwable?) { /* Ignore */ }
}
