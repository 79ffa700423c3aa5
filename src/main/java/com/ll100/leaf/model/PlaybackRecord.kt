/*
 * Playback progress with a finished flag, the time played and an optional homework paper.
 */
package com.ll100.leaf.model

class PlaybackRecord : Entity() {
    var isFinished: Boolean = false
    var playedTime: Double = 0.toDouble()
    var homeworkPaper: HomeworkPaper? = null
}
