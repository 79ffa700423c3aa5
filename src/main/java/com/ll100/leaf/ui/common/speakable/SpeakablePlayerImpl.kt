package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.ScoreEntry
import io.reactivex.c.d_2
import io.reactivex.e.a_2
import io.reactivex.i.b_2

class SpeakablePlayerImpl(entries: List<ScoreEntry>, private val audioPlayer: AudioPlayer, private val uri: Uri) : SpeakablePlayer {

  private val timeUpdateSubject = b_2.f<Double>()
  private val preparedSubject = b_2.f<String>()
  private val entryUpdateSubject = b_2.f<Int>()
  private val eventSource: a_2<PlayerEvent> = PlayerEvents
      .events(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).c()
  /**
   * Sorted by recordTime so the index loop in prepare finds the earliest matching entry; null
   * times sort first.
   */
  val entries = entries.sortedWith(RecordTimeComparator())

  override fun timeUpdates(): b_2<Double> = timeUpdateSubject

  override fun preparedUpdates(): b_2<String> = preparedSubject

  override fun entryUpdates(): b_2<Int> = entryUpdateSubject

  override fun eventStream(): a_2<PlayerEvent> = eventSource

  override fun prepare() {
    // Emit the index of the entry whose recording window contains the current time
    PlayerEvents.timeUpdates(audioPlayer)
        .c(d_2<Double> { time ->
          timeUpdateSubject.a_(time)
          // Bounds are exclusive, so a time exactly at an entry's start or end emits no index.
          for (index in 0 until entries.size) {
            val entry = entries[index]
            // Throws if any entry lacks recordTime or recordDuration.
            if (time > entry.recordTime!! && time < (entry.recordTime!! + entry.recordDuration!!)) {
              entryUpdateSubject.a_(index)
              return@d_2
            }
          }
        })

    // Once prepared, connect the shared event stream and keep playback paused
    PlayerEvents.events(audioPlayer, PlayerEvent.PREPARED).a(1L).a(d_2<PlayerEvent> {
      preparedSubject.a_("OK")
      // Connecting here means subscribers to eventStream get events only after preparation.
      eventSource.f()
      // Paused right after preparing so playback waits for an explicit play call.
      audioPlayer.pause()
    }, d_2<Throwable> { preparedSubject.a_(it) })

    // Playback ending, or an error on this stream, completes the entry index stream.
    PlayerEvents.events(audioPlayer, PlayerEvent.ENDED).a(d_2<PlayerEvent> { entryUpdateSubject.s_() }, d_2<Throwable> { entryUpdateSubject.s_() })

    audioPlayer.prepare(uri)
  }

  override fun pause() {
    audioPlayer.pause()
  }

  override fun play() {
    audioPlayer.play()
  }

  override fun getCurrentTime(): Double? = audioPlayer.getCurrentTime()
}
