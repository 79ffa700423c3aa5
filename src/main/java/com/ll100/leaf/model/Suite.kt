/*
 * Content suite with a media type, an optional URL and duration, a hide flag, a type and content.
 */
package com.ll100.leaf.model

class Suite : Entity() {
  lateinit var mediaType: MediaType2
  var mediaUrl: String? = null
  var mediaDuration: Float? = null
  var hide: Boolean = false
  lateinit var type: SuiteType
  var formattedContent: List<BaseRecord> = ArrayList()
}
