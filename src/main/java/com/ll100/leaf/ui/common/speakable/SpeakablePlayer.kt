/*
 * Playback contract for a scored recording: call prepare, then observe the time, prepared,
 * entry-index and event streams, and drive play and pause.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.common.PlayerEvent
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

interface SpeakablePlayer {
  fun timeUpdates(): PublishSubject<Double>
  fun preparedUpdates(): PublishSubject<String>
  fun entryUpdates(): PublishSubject<Int>
  fun eventStream(): ConnectableObservable<PlayerEvent>

  fun prepare()
  fun pause()
  fun play()

  fun getCurrentTime(): Double?
  fun getDuration(): Double
}
