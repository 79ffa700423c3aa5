/*
 * A contract for a playback source that reports progress through a PublishSubject, signals
 * readiness, and takes start, pause, resume and stop calls.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

interface SpeakableController {
    fun getProgressSubject(): PublishSubject<Int>
    fun observeReady(): Observable<Boolean>

    fun startPlayback()
    fun pausePlayback()
    fun resumePlayback()
    fun stopPlayback()
}
