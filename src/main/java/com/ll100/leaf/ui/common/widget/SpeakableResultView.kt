/*
 * Plays a list of answer segments as one continuous recording, with a single play/pause button,
 * time labels and a progress bar. bind wires the button. The first press runs prepareItems, which
 * loads each audio file's duration one file at a time on a throwaway player, fills in missing end
 * times and then calls play. play prepares the segment at itemIndex on the shared audioPlayer,
 * seeks to its start and watches time updates. When the position reaches the segment's end,
 * playNext moves on or returns to pending. The button tag holds the current PlayerEvent and
 * decides what a click does. items, onError and audioPlayer must be set before the button is
 * pressed.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.ui.common.testable.AudioCell
import com.ll100.leaf.ui.student_errorbag.AudioSegment
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import kotterknife.bindView

class SpeakableResultView: LinearLayout {
    /**
     * Segments are played in list order. After preparation the list is filtered, and missing
     * endedSecond values are filled from the file durations.
     */
    lateinit var items: List<AudioSegment>
    lateinit var onError: (Throwable) -> Unit
    lateinit var audioPlayer: AudioPlayer
    /**
     * Index into items of the segment now playing. It is reset to 0 after the last segment and
     * whenever playback restarts from pending.
     */
    var itemIndex = 0
    /**
     * Holds the current segment's subscriptions. It is replaced rather than cleared after dispose,
     * because a disposed CompositeDisposable would immediately dispose anything added to it later.
     */
    var disposes = CompositeDisposable()
    /**
     * Becomes true once durations are loaded. bind resets it, so the first press after binding
     * reloads them.
     */
    var prepared = false

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_result, this)
    }

    val controlButton: ImageButton by bindView(R.id.homework_textable_control)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)

    /**
     * Both arguments must be non-null. The percentage is current/total×100, so 30 of 120 gives 25.
     * A total under one second truncates to 0 and leaves the bar at 0 instead of dividing by it.
     */
    fun updateProgress(currentTime: Double?, totalTime: Double?) {
        currentTimeTextView.text = DisplayFormat.formatDuration(currentTime!!.toLong())
        totalTimeTextView.text = DisplayFormat.formatDuration(totalTime!!.toLong())
        if (totalTime.toInt() > 0) {
            progressBar.progress = (currentTime / totalTime * 100).toInt()
        } else {
            progressBar.progress = 0
        }
    }

    fun bind(cell: AudioCell?) {
        prepared = false
        updateProgress(0.0, 0.0)

        controlButton.setOnClickListener {
            if (controlButton.tag === PlayerEvent.PENDING) {
                // The cell's previously active handler is returned to pending before this view
                // takes over. This keeps one view at a time in the playing state.
                cell?.eventHandler?.showPending()

                cell?.eventHandler = this@SpeakableResultView
                cell?.eventHandler?.itemIndex = 0
                cell?.audioControlPanelView?.reset()
                cell?.audioControlPanelView?.lastCell = this@SpeakableResultView

                // Once prepared, a replay skips loading the durations again.
                if (prepared) {
                    play()
                } else {
                    prepareItems()
                }
            } else if (controlButton.tag === PlayerEvent.PLAYING) {
                // Pause and resume only drive the player. The state subscription then updates the
                // tag and icon.
                audioPlayer.pause()
            } else if (controlButton.tag === PlayerEvent.PAUSED) {
                audioPlayer.play()
            }
        }

        showPending()
    }

    fun prepareItems() {
        // distinct ensures each file's duration is loaded once, even when several segments share a
        // file.
        val audioUrls = items.map { it.audioUrl }.distinct()
        // Starts with one value so the first URL is paired at once. Each later URL waits for the
        // next onNext from DurationLoader.
        val ready = BehaviorSubject.createDefault(1)

        // Each loaded duration signals "ready", so the audio files are loaded one after another
        Observable.zip(Observable.fromIterable(audioUrls), ready, UrlSelector).flatMap(DurationLoader(ready)).reduce(HashMap<String, Double>(), ResultAccumulator).subscribe(Consumer<HashMap<String, Double>> {
            for(item in items) {
                // Only missing end times are filled, using the whole file duration, so such a
                // segment plays to the end of its file.
                if (item.endedSecond == null) {
                    item.endedSecond = it[item.audioUrl]
                }
            }
            // Short segments are dropped when they are ignorable
            items = items.filter { it.getDuration() > 3 || !it.ignorable }
            // Set after filtering, so a 2.5-second ignorable segment is already gone and a
            // 2.5-second non-ignorable one is kept.
            prepared = true
            play()
        }, ErrorHandlerAdapter(onError))
    }


    fun play() {
        // Reached when there are no items, or when filtering removed them all. The error is
        // reported through onError.
        if (items.isNullOrEmpty()) {
            onError(LeafException("您尚未做答该题"))
            return
        }

        // Stops the previous segment's source before the new one is prepared.
        audioPlayer.stop()
        audioPlayer.reset()

        showPlaying()

        disposes.dispose()
        disposes = CompositeDisposable()

        val segment = items[itemIndex]
        // publish defers these events until connect is called once the new source is ready. Events
        // raised while stopping and preparing therefore never reach the button.
        val stateEvents = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()

        val progressEvents = PlayerEvents.timeUpdate(audioPlayer).publish()
        // Errors on time updates are dropped by IgnoreErrorConsumer.
        disposes.add(progressEvents.subscribe(Consumer<Double> {
            // endedSecond is an absolute position within the audio file, not an offset from
            // beginSecond.
            if (it >= segment.endedSecond!!) {
                playNext()
            }
            // Position and length as if all segments were played back to back
            var currentTime = it - segment.beginSecond
            // For example, an earlier segment with getDuration 4, and this segment beginning at 10
            // with the position at 12, gives currentTime 2 + 4 = 6.
            for(item in items) {
                if (item.id == segment.id) {
                    break
                }
                currentTime += item.getDuration()
            }
            // Every endedSecond must be set, which prepareItems guarantees before play runs.
            var totalTime = 0.0
            for(item in items) {
                totalTime += item.endedSecond!! - item.beginSecond
            }
            updateProgress(currentTime, totalTime)
        }, IgnoreErrorConsumer))

        disposes.add(stateEvents.subscribe(Consumer<PlayerEvent> {
            if (it === PlayerEvent.PLAYING) {
                showPlaying()
            } else if (it === PlayerEvent.PAUSED) {
                showPaused()
            } else if (it === PlayerEvent.ENDED || it === PlayerEvent.PENDING) {
                showPending()
            }
        }, Consumer<Throwable> {
            // Any error on the state events returns the button to pending.
            showPending()
        }))

        showPlaying()

        val uri = Uri.parse(segment.audioUrl)

        // Local files are ready once prepared, remote ones once buffering starts
        val stream = if(uri.scheme == null) {
            // A URI without a scheme is treated as a local file. AlwaysTrueMapper converts the
            // PREPARED event to a Boolean so both branches have the same type.
            PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).map(AlwaysTrueMapper)
        } else {
            // take(1) ensures only the first ready signal starts playback.
            PlayerEvents.readyAndBuffered(audioPlayer).take(1L)
        }

        // Re-enables the button once the readiness stream completes or fails.
        disposes.add(stream.doAfterTerminate(Action {
            controlButton.isEnabled = true
        }).subscribe(Consumer<Boolean> {
            // The connect disposables are added to disposes, so the next play or playNext
            // disconnects them.
            disposes.add(stateEvents.connect())

            disposes.add(progressEvents.connect())

            if (segment.beginSecond > 0) {
                audioPlayer.seekTo(segment.beginSecond)
            }

            audioPlayer.play()
        }, Consumer<Throwable> {
            onError(it)

            showPending()
        }))

        // prepare is called last so the readiness subscription already exists when the player
        // reports.
        audioPlayer.prepare(uri)
    }

    /**
     * For example, with 3 items at itemIndex 2, newIndex 3 exceeds 2, so playback stops and
     * returns to the first segment in pending state.
     */
    fun playNext() {
        disposes.dispose()
        disposes = CompositeDisposable()

        val newIndex = itemIndex + 1
        if (newIndex > items.size - 1) {
            audioPlayer.stop()
            itemIndex = 0
            showPending()
        } else {
            itemIndex++
            play()
        }
    }

    /**
     * Pending means the next click restarts from the first segment.
     */
    fun showPending() {
        controlButton.tag = PlayerEvent.PENDING
        updateProgress(0.0, 0.0)
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPaused() {
        controlButton.tag = PlayerEvent.PAUSED
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPlaying() {
        controlButton.tag = PlayerEvent.PLAYING
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }


    private object AlwaysTrueMapper: Function<PlayerEvent, Boolean> {
        override fun apply(it: PlayerEvent): Boolean {
            return true
        }
    }

    private object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(it: Throwable) {
            return
        }
    }

    /**
     * Keeps the URL and discards the ready value. The ready value serves only to pace the zip.
     */
    private object UrlSelector : BiFunction<String, Int, String> {
        override fun apply(url: String, index: Int): String {
            return url
        }
    }

    /**
     * Uses a fresh AudioPlayer per URL so the shared audioPlayer is untouched. It waits for the
     * first PREPARED event, reads the duration and stops the player, which is released on error.
     */
    private class DurationLoader(private val subject: BehaviorSubject<Int>) : Function<String, Observable<Pair<String, Double>>> {
        override fun apply(url: String): Observable<Pair<String, Double>> {
            val player = AudioPlayer()
            val uri = Uri.parse(url)
            player.prepare(uri)

            return PlayerEvents.eventIn(player, PlayerEvent.PREPARED).take(1L).map(Function<PlayerEvent, Pair<String, Double>> {
                val currentTime = player.duration
                player.stop()

                // Releases the next URL into the zip.
                subject.onNext(1)
                Pair(url, currentTime)
            }).doOnError(Consumer<Throwable> { player.release() })
        }
    }

    /**
     * Mutates the seed map and returns that same map. A repeated URL would overwrite its entry,
     * but the URLs are distinct.
     */
    private object ResultAccumulator: BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> {
        override fun apply(result: HashMap<String, Double>, pair: Pair<String, Double>): HashMap<String, Double> {
            result.put(pair.first, pair.second)
            return result
        }
    }
}
