/*
 * Builds Rx streams delivered on the main thread from an AudioPlayer's progressSubject,
 * stateSubject and bufferReady. Callers get progress values, filtered state events and a ready
 * flag.
 */
package com.ll100.leaf.common

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object PlayerEvents {
  fun timeUpdate(audioPlayer: AudioPlayer): Observable<Double> = audioPlayer.progressSubject.toFlowable(BackpressureStrategy.DROP).toObservable().observeOn(AndroidSchedulers.mainThread())

  fun timeUpdateUntilEnded(audioPlayer: AudioPlayer): Observable<Double> {
    // Progress stops at the first ENDED event, and take(1) completes the trigger right after it.
    return timeUpdate(audioPlayer).takeUntil(eventIn(audioPlayer, PlayerEvent.ENDED).take(1))
  }

  // Emits player events up to and including ENDED, then completes
  fun event(audioPlayer: AudioPlayer): Observable<PlayerEvent> {
    return audioPlayer.stateSubject.observeOn(AndroidSchedulers.mainThread()).takeUntil(EndedPredicate)
  }

  fun eventIn(audioPlayer: AudioPlayer, vararg only: PlayerEvent): Observable<PlayerEvent> = event(audioPlayer).filter(EventInFilter(only))

  fun readyAndBuffered(audioPlayer: AudioPlayer): Observable<Boolean> {
    // zip pairs the nth state with the nth buffer flag, so it emits true only when a PREPARED
    // state lines up with a true flag at the same position.
    return Observable.zip(audioPlayer.stateSubject, audioPlayer.bufferReady, ReadyCombiner)
  }

}
