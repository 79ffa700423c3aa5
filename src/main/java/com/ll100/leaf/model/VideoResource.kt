/*
 * Video with a position, poster URL and URL, all set after construction.
 */
package com.ll100.leaf.model

class VideoResource : Entity {
    lateinit var position: String
    lateinit var posterUrl: String
    lateinit var url: String

    constructor() {

    }
}
