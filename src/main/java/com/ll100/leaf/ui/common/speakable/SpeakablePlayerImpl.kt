/*
 * Plays one audio uri through AudioPlayer and maps the playback position to score entries. prepare
 * sets up three subscriptions before it calls audioPlayer.prepare. Time updates are forwarded and
 * matched to an entry index, the first PREPARED event signals preparedUpdates and connects the
 * shared event stream, and ENDED completes entryUpdates. Emitted indices refer to the
 * recordTime-sorted list, not to the order the entries were passed in.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.ScoreEntry
import io.reactivex.functions.Consumer
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

class SpeakablePlayerImpl(entries: List<ScoreEntry>, private val audioPlayer: AudioPlayer, private val uri: Uri) : SpeakablePlayer {

  private val timeUpdateSubject = PublishSubject.create<Double>()
  private val preparedSubject = PublishSubject.create<String>()
  private val entryUpdateSubject = PublishSubject.create<Int>()
  /**
   * publish() shares a single subscription to PLAYING, PAUSED and ENDED, and nothing is emitted
   * until connect() runs in prepare.
   */
  private val eventSource: ConnectableObservable<PlayerEvent> = PlayerEvents
      .eventIn(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
  val entries = entries.sortedWith(RecordTimeComparator())

  override fun timeUpdates(): PublishSubject<Double> = timeUpdateSubject

  override fun preparedUpdates(): PublishSubject<String> = preparedSubject

  override fun entryUpdates(): PublishSubject<Int> = entryUpdateSubject

  override fun eventStream(): ConnectableObservable<PlayerEvent> = eventSource

  override fun prepare() {
    // Emit the index of the entry whose recording window contains the current time
    PlayerEvents.timeUpdate(audioPlayer)
        .subscribe(Consumer<Double> { time ->
          timeUpdateSubject.onNext(time)
          for (index in 0 until entries.size) {
            val entry = entries[index]
            // Both bounds are exclusive: for an entry at 2.0 with duration 1.5, times 2.0 and 3.5
            // match nothing, while 2.7 emits its index. Where windows overlap, the entry that
            // sorts first wins.
            if (time > entry.recordTime!! && time < (entry.recordTime!! + entry.recordDuration!!)) {
              entryUpdateSubject.onNext(index)
              return@Consumer
            }
          }
        })

    // Once prepared, connect the shared event stream and start playing
    PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1L).subscribe(Consumer<PlayerEvent> {
      preparedSubject.onNext("OK")
      eventSource.connect()
      // Connected first, so the panel hears PLAYING and can pause from then on.
      audioPlayer.play()
    }, Consumer<Throwable> { preparedSubject.onError(it) })

    // An error on the ENDED stream also completes entryUpdates instead of passing the error on.
    PlayerEvents.eventIn(audioPlayer, PlayerEvent.ENDED).subscribe(Consumer<PlayerEvent> { entryUpdateSubject.onComplete() }, Consumer<Throwable> { entryUpdateSubject.onComplete() })

    audioPlayer.prepare(uri)
  }

  override fun pause() {
    audioPlayer.pause()
  }

  override fun play() {
    audioPlayer.play()
  }

  override fun getCurrentTime(): Double? = audioPlayer.position

  override fun getDuration(): Double = audioPlayer.duration
}
