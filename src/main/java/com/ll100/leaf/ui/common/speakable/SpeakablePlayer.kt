package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.common.PlayerEvent
import io.reactivex.e.a_2
import io.reactivex.i.b_2

/**
 * Audio playback split into recording-time entries, exposing time, prepared-state, entry-index and
 * player-event streams.
 */
interface SpeakablePlayer {
  fun timeUpdates(): b_2<Double>
  fun preparedUpdates(): b_2<String>
  fun entryUpdates(): b_2<Int>
  fun eventStream(): a_2<PlayerEvent>

  fun prepare()
  fun pause()
  fun play()

  fun getCurrentTime(): Double?
}
