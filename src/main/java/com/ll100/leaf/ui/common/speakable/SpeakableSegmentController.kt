/*
 * Plays the stretch of a shared AudioPlayer that runs from an AudioSegment's time to time plus
 * duration, and turns the player's clock into a 0–100 progress stream. startPlayback subscribes to
 * time updates and to the first ENDED event, then starts the player. pausePlayback seeks past the
 * segment and finishes at once. finish emits 100 and completes the subject, so one controller
 * reports a single run only.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent.ENDED
import com.ll100.leaf.common.PlayerEvent.PAUSED
import com.ll100.leaf.common.PlayerEvent.PLAYING
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.AudioSegment
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Plays one segment of a shared player and reports progress as a percentage of that segment's
 * duration, not of the whole file.
 */
class SpeakableSegmentController(private val speakableItem: AudioSegment, private val audioPlayer: AudioPlayer) : SpeakableController {
    /**
     * A hot subject: a subscriber gets only the values emitted after it subscribes, and nothing
     * once finish has completed it.
     */
    private val progress: PublishSubject<Int> = PublishSubject.create()
    /**
     * Maps each PLAYING event to true and each PAUSED event to false.
     */
    private val playingState: Observable<Boolean> = PlayerEvents.eventIn(audioPlayer, PLAYING, PAUSED)
            .map { event -> event === PLAYING }

    private var timerSubscription: Disposable? = null

    override fun getProgressSubject(): PublishSubject<Int> = progress

    // Errors of the player end this stream, so subscribers learn that the segment cannot play
    override fun observeReady(): Observable<Boolean> = playingState

    override fun startPlayback() {
        timerSubscription = PlayerEvents.timeUpdate(audioPlayer)
                .subscribe { numSec ->
                    val time = speakableItem.time
                    val duration = speakableItem.duration
                    // Both time and duration must be set on the segment, or the !! throws inside
                    // this subscriber.
                    val progressNum = Math.max(numSec - time!!, 0.0)
                    // e.g. time 12.0, duration 4.0, player at 14.0 gives 2.0 / 4.0 * 100 = 50. A
                    // position before the segment start counts as 0.
                    val percentage = (progressNum / duration!! * 100).toInt()
                    // At 100 or more the segment is over, so the player is paused and audio past
                    // the segment end is not heard; finish sends the 100 instead of this branch.
                    if (percentage < 100) {
                        progress.onNext(percentage)
                    } else {
                        audioPlayer.pause()
                        finish()
                    }
                }
        // ENDED covers a file that runs out before the segment end is reached.
        PlayerEvents.eventIn(audioPlayer, ENDED)
                .take(1)
                .subscribe({ finish() }, { progress.onError(it) })
        audioPlayer.play()
    }

    override fun pausePlayback() {
        val time = speakableItem.time!!
        val duration = speakableItem.duration!!
        // jump to the end of this item's segment
        audioPlayer.seekTo(time + duration)
        // The player is paused after the seek, so it rests at the segment end, and finish then
        // reports 100 as if the segment had played through.
        audioPlayer.pause()
        finish()
    }

    override fun resumePlayback() {
        audioPlayer.play()
    }

    /**
     * Unlike pausePlayback this neither seeks nor finishes, so progress stays open and
     * resumePlayback can carry on from here.
     */
    override fun stopPlayback() {
        audioPlayer.pause()
    }

    /**
     * Requires startPlayback() to have run first, because timerSubscription is dereferenced with
     * !!.
     */
    private fun finish() {
        progress.onNext(100)
        progress.onComplete()
        timerSubscription!!.dispose()
    }
}
