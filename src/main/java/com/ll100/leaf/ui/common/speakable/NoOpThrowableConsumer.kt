/*
 * Consumer that discards every Throwable, so subscriptions can ignore errors silently.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.functions.Consumer

internal object NoOpThrowableConsumer : Consumer<Throwable> {
  override fun accept(value: Throwable?) {}
}
