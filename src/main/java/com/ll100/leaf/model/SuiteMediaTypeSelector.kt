/*
 * Key selector that returns a suite's media type, for SuiteRepository's media-type index.
 */
package com.ll100.leaf.model

object SuiteMediaTypeSelector: (Suite) -> MediaType2 {
  override fun invoke(it: Suite): MediaType2 {
    return it.mediaType
  }
}
