/*
 * Plays a suite's audio through the presenter's shared player and shows its state in one play
 * button, two time labels and a progress bar. The button's tag holds the current state; the click
 * handler reads it and the player-event subscriptions write it. On a tap in ENDED or PENDING,
 * loadAudio drops earlier subscriptions, wires published state and time streams, connects them
 * after the first PREPARED event and then starts playback. bind must run before any tap, because
 * audioPlayer and suite are lateinit.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView

class AudioControlPanelView : LinearLayout {

    /**
     * onProgress gets each time shown by updateProgress, including the zero from resets, and
     * onPlaybackEnded fires from finishPlayback.
     */
    interface OnProgressListener {
        fun onProgress(currentTime: Double)

        fun onPlaybackEnded()
    }

    /**
     * Passed as onError for the progress and state streams, so errors there end the subscription
     * quietly instead of reaching RxJava's global handler.
     */
    private object SilentErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object SilentErrorHandlerTwo : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    /**
     * Taken from presenter.player in bind, so other panels can load other sources into the same
     * instance.
     */
    lateinit var audioPlayer: AudioPlayer

    lateinit var suite: Suite
    lateinit var presenter: TestableState

    lateinit var onError: (Throwable) -> Unit

    private var progressListener: OnProgressListener? = null

    /**
     * When a new playback starts from ENDED or PENDING, this cell is set to pending and its
     * itemIndex is set to 0.
     */
    var lastCell: SpeakableResultView? = null

    val mediaSourceDetailDialog = SuiteDetailDialog(context)

    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val audioControlImageButton: ImageButton by bindView(R.id.homework_textable_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)

    val mediaSourceLayout: LinearLayout by bindView(R.id.media_source_layout)

    private val disposables = CompositeDisposable()

    private val activity: BaseActivity

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)

        // Throws ClassCastException if the view is inflated under a context that is not a
        // BaseActivity.
        activity = context as BaseActivity
    }

    fun bind(suite: Suite, presenter: TestableState) {
        val mediaUrl = suite.mediaUrl
        this.suite = suite
        this.presenter = presenter

        val page = presenter.currentPage
        audioPlayer = presenter.player
        mediaSourceDetailDialog.setCancelable(false)

        val suiteCategory = page?.findSuiteDetail(suite)
        val source = suiteCategory?.formattedMediaSource
        // The source link shows only when the page exists, holds a detail for this suite and that
        // detail's formatted source is non-empty.
        if (suiteCategory != null && !source.isNullOrEmpty()) {
            mediaSourceLayout.visibility = View.VISIBLE
            mediaSourceLayout.setOnClickListener {
                mediaSourceDetailDialog.show()
                mediaSourceDetailDialog.showContent(suiteCategory.formattedMediaSource, -1L)
            }
        } else {
            mediaSourceLayout.visibility = View.GONE
        }

        // Starting in PENDING means the first tap takes the load branch.
        showPending()

        audioControlImageButton.setOnClickListener {
            val tag = audioControlImageButton.tag
            if (tag == PlayerEvent.PLAYING) {
                showPaused()
                audioPlayer.pause()
            } else if (tag == PlayerEvent.PAUSED) {
                showPlaying()
                audioPlayer.play()
            } else if (tag == PlayerEvent.ENDED || tag == PlayerEvent.PENDING) {
                lastCell?.showPending()
                lastCell?.itemIndex = 0

                reset()
                // observeOn posts the load to the main looper, so it runs after this click handler
                // returns.
                Observable.just(mediaUrl)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<String?> { loadAudio(it) })

            }
        }

        // Another audio is loaded in the shared player, so drop it
        if (mediaUrl != audioPlayer.sourceUrl) {
            stopAudio()
            finishPlayback()
        }
    }

    private fun loadAudio(mediaUrl: String?) {
        // Clearing disposables disposes the previous streams and their connections, so handlers
        // from an earlier load stop firing.
        audioPlayer.stop()
        audioPlayer.reset()
        disposables.clear()

        val mediaDurationFloat = suite.mediaDuration?.toDouble()

        // publish makes both streams connectable, so the subscribers below are attached before the
        // first PREPARED event connects them.
        val stateEvents = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val progressEvents = PlayerEvents.timeUpdate(audioPlayer).publish()

        // Once the player is prepared, start forwarding its events and begin playback
        disposables.add(PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1)
                .doAfterTerminate(Action {
                    // Re-enables the button once the prepared stream completes or fails.
                    audioControlImageButton.isEnabled = true
                })
                .subscribe(Consumer<PlayerEvent> {
                    disposables.add(stateEvents.connect())
                    disposables.add(progressEvents.connect())
                    audioPlayer.play()
                },
                        Consumer<Throwable> { reset() }))

        disposables.add(progressEvents.subscribe(Consumer<Double> { currentTime ->
            // Stop once playback runs past the suite's own duration
            if (mediaDurationFloat != null && currentTime > mediaDurationFloat) {
                audioPlayer.pause()
                audioPlayer.seekTo(0.0)
                reset()
            } else {
                // Without a suite duration, the player's own duration is used as the total.
                updateProgress(currentTime, suite.mediaDuration?.toDouble() ?: audioPlayer.duration)
            }
        }, SilentErrorHandler))

        disposables.add(stateEvents.subscribe(Consumer<PlayerEvent> { state ->
            if (state == PlayerEvent.PLAYING) {
                showPlaying()
            } else if (state == PlayerEvent.PAUSED) {
                showPaused()
            } else if (state == PlayerEvent.ENDED || state == PlayerEvent.PENDING) {
                showPending()
            }
        }, SilentErrorHandlerTwo))


        val mediaUri = if (mediaUrl != null) Uri.parse(mediaUrl) else null
        // Prepare comes last so every subscription exists before the player can report PREPARED.
        audioPlayer.prepare(mediaUri)
    }

    fun reset() {
        resetProgress()
        showPending()
    }

    private fun showPending() {
        // The tag set here decides what the next tap on the button does.
        audioControlImageButton.tag = PlayerEvent.PENDING
        audioControlImageButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPaused() {
        audioControlImageButton.tag = PlayerEvent.PAUSED
        audioControlImageButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPlaying() {
        audioControlImageButton.tag = PlayerEvent.PLAYING
        audioControlImageButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun updateProgress(currentTime: Double?, duration: Double?) {
        // Fractions are cut off by toLong, and a null argument throws here.
        currentTimeTextView.text = DisplayFormat.formatDuration(currentTime!!.toLong())
        totalTimeTextView.text = DisplayFormat.formatDuration(duration!!.toLong())
        // Durations under 1 count as zero. For example, 12.0 of 48.0 gives progress 25.
        if (duration.toInt() > 0) {
            progressBar.progress = (currentTime / duration * 100).toInt()
        } else {
            progressBar.progress = 0
        }
        progressListener?.onProgress(currentTime)
    }

    fun stopAudio() {
        audioPlayer.stop()
        audioPlayer.updateState(PlayerEvent.PENDING)
    }

    private fun finishPlayback() {
        resetProgress()
        audioPlayer.stop()
        audioPlayer.reset()
        progressListener?.onPlaybackEnded()
    }

    fun resetProgress() {
        // With a zero duration, updateProgress takes the branch that sets progress to 0.
        updateProgress(0.0, 0.0)
    }
}
