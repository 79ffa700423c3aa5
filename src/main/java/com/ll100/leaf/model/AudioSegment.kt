/*
 * Audio segment record with a required position and optional time, duration and content.
 */
package com.ll100.leaf.model

class AudioSegment : Entity {
    lateinit var position: String
    var time: Double? = null
    var duration: Double? = null
    var content: String? = null

    constructor() {

    }
}
