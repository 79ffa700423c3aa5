/*
 * Consumer that discards every String, for subscriptions needing no value handling.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.functions.Consumer

internal object NoOpStringConsumer : Consumer<String> {
  override fun accept(value: String?) {}
}
