/*
 * Wraps a MediaPlayer that streams audio from a URI and reports its lifecycle through Rx subjects.
 * prepare builds a fresh player and starts asynchronous preparation. The prepared listener sets
 * duration and emits PREPARED, after which play starts playback and a 100 ms timer that publishes
 * the position in seconds on progressSubject. Pause, completion, error and release each dispose
 * that timer, and every state change goes through updateState so the state field and stateSubject
 * stay in step.
 */
package com.ll100.leaf.common

import android.media.MediaPlayer
import android.net.Uri
import com.ll100.leaf.ui.common.courseware.AudioPlayerException
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit

class AudioPlayer {
    private var progressDisposable: Disposable? = null

    var player: MediaPlayer? = null
        private set
    var duration = 0.0
    var position = 0.0
    var onStart: (() -> Unit)? = null

    /**
     * Takes seconds and converts them to the int milliseconds MediaPlayer expects, e.g. 2.5
     * becomes 2500; a null argument or a null player throws.
     */
    fun seekTo(pos: Double?) {
        player!!.seekTo((pos!! * 1000).toInt())
    }

    /**
     * Emits true on each buffering update once at least 10 percent is buffered, so it can fire
     * many times per prepare.
     */
    val bufferReady = PublishSubject.create<Boolean>()

    var stateSubject: PublishSubject<PlayerEvent> = PublishSubject.create()
        private set
    var progressSubject = PublishSubject.create<Double>()
        private set
    var sourceUrl = ""
        private set
    var state = PlayerEvent.PENDING

    /**
     * Any existing player is released first. The returned Observable emits 0 at once, before
     * preparation finishes, so callers wait for PREPARED on stateSubject before calling play.
     */
    fun prepare(uri: Uri?): Observable<Any> {
        sourceUrl = uri.toString()
        if (player != null) {
            release()
        }
        player = MediaPlayer()

        try {
            player!!.setDataSource(sourceUrl)
            player!!.prepareAsync()
        } catch (e: IOException) {
            // An IOException terminates stateSubject with an error, so its subscribers receive no
            // further state events.
            stateSubject.onError(AudioPlayerException("音频初始化失败, 暂时无法播放"))
        }

        player!!.setOnPreparedListener { _ ->
            duration = player!!.duration / 1000.0
            updateState(PlayerEvent.PREPARED)
        }

        player!!.setOnBufferingUpdateListener { mP, percent ->
            if (percent >=10) {
                bufferReady.onNext(true)
            }
        }

        player!!.setOnCompletionListener { _ ->
            handleCompletion()
        }

        player!!.setOnErrorListener { _, _, _ ->
            handleError()
        }

        return Observable.just(0)
    }

    fun updateState(playerEvent: PlayerEvent) {
        state = playerEvent
        stateSubject.onNext(playerEvent)
    }

    fun play() {
        if (player == null || player!!.isPlaying) {
            return
        }
        player!!.start()
        updateState(PlayerEvent.PLAYING)
        // Reuses a live timer, otherwise starts a new one, so at most one progress timer runs.
        progressDisposable = if (progressDisposable != null) {
            if (progressDisposable!!.isDisposed) {
                startProgressTimer()
            } else progressDisposable
        } else {
            startProgressTimer()
        }

        if (onStart != null) {
            onStart!!.invoke();
        }
    }

    fun pause() {
        if (player != null && player!!.isPlaying) {
            player!!.pause()
            updateState(PlayerEvent.PAUSED)
        }
        progressDisposable?.dispose()
    }

    private fun startProgressTimer(): Disposable {
        return Observable
                .interval(0, 100, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Converts milliseconds to seconds, e.g. 1500 becomes 1.5.
                    position = player!!.currentPosition / 1000.0
                    progressSubject.onNext(position)
                }
    }

    fun handleCompletion() {
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            // The last progress value is the full duration, so listeners see the end rather than
            // the last 100 ms sample.
            progressSubject.onNext(player!!.duration / 1000.0)
        }
        updateState(PlayerEvent.ENDED)
    }

    fun handleError(): Boolean {
        progressDisposable?.dispose()
        stateSubject.onError(AudioPlayerException("无法继续播放音频"))
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not invoked as well.
        return true
    }

    /**
     * Unlike reset, this sends no state event and only sets the state field to PENDING.
     */
    fun release() {
        progressDisposable?.dispose()
        if (player != null) {
            player!!.stop()
            player!!.release()
        }
        player = null
        state = PlayerEvent.PENDING
    }

    /**
     * The PENDING event goes to the old subject; both subjects are then replaced, so current
     * subscribers must subscribe again. The new player has no data source or listeners until
     * prepare runs.
     */
    fun reset() {
        updateState(PlayerEvent.PENDING)
        progressDisposable?.dispose()
        player?.release()
        player = MediaPlayer()
        stateSubject = PublishSubject.create()
        progressSubject = PublishSubject.create()
    }

    /**
     * Rewinds to the start while keeping the player, the state value and the progress timer as
     * they are.
     */
    fun stop() {
        if (player != null) {
            player!!.pause()
            player!!.seekTo(0)
        }
    }
}
