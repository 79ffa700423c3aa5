/*
 * Courseware2 entry holding a media type, optional media URL and HTML content.
 */
package com.ll100.leaf.model

class MediaContent : Courseware2() {
    lateinit var mediaType: MediaType2
    var mediaUrl: String? = null
    lateinit var contentHtml: String
}
