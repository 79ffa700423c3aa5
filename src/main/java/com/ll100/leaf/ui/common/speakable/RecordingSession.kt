/*
 * Exposes a recording's progress and volume streams and a way to stop it.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.subjects.PublishSubject

interface RecordingSession {
    val progress: PublishSubject<Int>
    val volume: PublishSubject<Double>
    fun stopRecording()
}
