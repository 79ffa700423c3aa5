/*
 * Consumer that discards every Boolean, for subscriptions needing no value handling.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.functions.Consumer

internal object NoOpBooleanConsumer : Consumer<Boolean> {
  override fun accept(value: Boolean?) {}
}
