/*
 * Describes one audio span by id, start second, optional end second and URL; getDuration throws
 * until the end second is set.
 */
package com.ll100.leaf.ui.student_errorbag

/**
 * 语音片段
 */
class AudioSegment(val id: Int,
                   val beginSecond: Double,
                   var endedSecond: Double?,
                   var audioUrl: String,
                   val ignorable: Boolean = true) {

    fun getDuration(): Double {
        return endedSecond!! - beginSecond
    }
}
