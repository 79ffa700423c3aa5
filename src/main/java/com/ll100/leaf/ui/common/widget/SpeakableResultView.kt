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
import com.ll100.leaf.common.RxAudioPlayer
import com.ll100.leaf.ui.common.testable.AudioCell
import com.ll100.leaf.ui.student_errorbag.AudioSegment

/**
 * Plays a list of audio segments back to back, with one control button and a combined progress bar
 * across all segments.
 */
class SpeakableResultView: LinearLayout {
    lateinit var items: List<AudioSegment>
    lateinit var onError: (Throwable) -> Unit
    lateinit var audioPlayer: AudioPlayer
    var itemIndex = 0
    var disposes = io.reactivex.b.a_2()
    var prepared = false

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_result, this)
    }

    val controlButton: ImageButton by b.a_2.a(this, R.id.homework_textable_control)
    val currentTimeTextView: TextView by b.a_2.a(this, R.id.study_textable_current_time)
    val totalTimeTextView: TextView by b.a_2.a(this, R.id.study_textable_total_time)
    val progressBar: ProgressBar by b.a_2.a(this, R.id.homework_textable_progress)

    /**
     * Both times must be non-null. With a total under one second the bar stays at 0, so a zero
     * total never divides.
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
            // The button's tag holds the current player state, and a click acts on that state.
            if (controlButton.tag === PlayerEvent.PENDING) {
                cell?.eventHandler?.showPending()

                // Makes this view the cell's event handler so the previous handler is reset to
                // pending first.
                cell?.eventHandler = this@SpeakableResultView
                cell?.eventHandler?.itemIndex = 0
                cell?.audioControlPanelView2?.reset()
                cell?.audioControlPanelView2?.lastCell = this@SpeakableResultView

                // Durations are loaded only once per bind, and later plays reuse the prepared
                // items.
                if (prepared) {
                    play()
                } else {
                    prepareItems()
                }
            } else if (controlButton.tag === PlayerEvent.PLAYING) {
                audioPlayer.pause()
            } else if (controlButton.tag === PlayerEvent.PAUSED) {
                audioPlayer.start()
            }
        }

        showPending()
    }

    fun prepareItems() {
        // Each URL is loaded only once even when several segments share it.
        val audioUrls = items.map { it.audioUrl }.distinct()
        val ready = io.reactivex.i.a_2.a(1)

        // Each loaded duration signals "ready", so the audio files are loaded one after another
        io.reactivex.e_2.a(io.reactivex.e_2.b(audioUrls), ready, UrlSelector).b(DurationLoader(ready)).a(HashMap<String, Double>(), ResultAccumulator).a(io.reactivex.c.d_2<HashMap<String, Double>> {
            for(item in items) {
                if (item.endedSecond == null) {
                    // Segments without an end time run to the end of their file, using the loaded
                    // duration.
                    item.endedSecond = it[item.audioUrl]
                }
            }
            // Short segments are dropped when they are ignorable
            items = items.filter { it.duration > 3 || !it.ignorable }
            prepared = true
            play()
        }, ErrorHandlerAdapter(onError))
    }


    fun play() {
        if (items.isNullOrEmpty()) {
            onError(LeafException("您尚未做答该题"))
            return
        }

        // Stops and resets the shared player so a new segment never plays over the previous one.
        audioPlayer.stop()
        audioPlayer.reset()

        showPlaying()

        // Drops the subscriptions of the previous segment so its progress callbacks cannot trigger
        // playNext again.
        disposes.v_()
        disposes = io.reactivex.b.a_2()

        val segment = items[itemIndex]
        val stateEvents = RxAudioPlayer.event(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).c()

        val progressEvents = RxAudioPlayer.progress(audioPlayer).c()
        disposes.a(progressEvents.a(io.reactivex.c.d_2<Double> {
            // Reaching the segment's end moves on, because a segment may end before its file does.
            if (it >= segment.endedSecond!!) {
                playNext()
            }
            // Position and length as if all segments were played back to back
            var currentTime = it - segment.beginSecond
            for(item in items) {
                if (item.id == segment.id) {
                    break
                }
                currentTime += item.duration
            }
            var totalTime = 0.0
            for(item in items) {
                totalTime += item.endedSecond!! - item.beginSecond
            }
            updateProgress(currentTime, totalTime)
        }, IgnoreErrorConsumer))

        disposes.a(stateEvents.a(io.reactivex.c.d_2<PlayerEvent> {
            if (it === PlayerEvent.PLAYING) {
                showPlaying()
            } else if (it === PlayerEvent.PAUSED) {
                showPaused()
            } else if (it === PlayerEvent.ENDED || it === PlayerEvent.PENDING) {
                showPending()
            }
        }, io.reactivex.c.d_2<Throwable> {
            showPending()
        }))

        showPlaying()

        val uri = Uri.parse(segment.audioUrl)

        // Local files are ready once prepared, remote ones once buffering starts
        val stream = if(uri.scheme == null) {
            RxAudioPlayer.event(audioPlayer, PlayerEvent.PREPARED).c(AlwaysTrueMapper)
        } else {
            RxAudioPlayer.buffer(audioPlayer).a(1L)
        }

        // The button is re-enabled whether the stream completes or fails.
        disposes.a(stream.a(io.reactivex.c.a_2 {
            controlButton.isEnabled = true
        }).a(io.reactivex.c.d_2<Boolean> {
            // Player state and progress are only connected after loading, so events from the load
            // itself are not shown.
            disposes.a(stateEvents.f())

            disposes.a(progressEvents.f())

            // The seek is skipped when a segment starts at zero, because playback already begins
            // there.
            if (segment.beginSecond > 0) {
                audioPlayer.seekTo(segment.beginSecond)
            }

            audioPlayer.start()
        }, io.reactivex.c.d_2<Throwable> {
            onError(it)

            showPending()
        }))

        // Loading starts last so the listeners above are attached before any event fires.
        audioPlayer.load(uri)
    }

    fun playNext() {
        disposes.v_()
        disposes = io.reactivex.b.a_2()

        val newIndex = itemIndex + 1
        // After the last segment the view returns to the first one and to the pending state.
        if (newIndex > items.size - 1) {
            audioPlayer.stop()
            itemIndex = 0
            showPending()
        } else {
            itemIndex++
            play()
        }
    }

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


    private object AlwaysTrueMapper: io.reactivex.c.e_2<PlayerEvent, Boolean> {
        override fun a(it: PlayerEvent): Boolean {
            return true
        }
    }

    private object IgnoreErrorConsumer: io.reactivex.c.d_2<Throwable> {
        override fun a(it: Throwable) {
            return
        }
    }

    private object UrlSelector : io.reactivex.c.b_2<String, Int, String> {
        override fun a(url: String, index: Int): String {
            return url
        }
    }

    /**
     * Loads each URL in a throwaway player just to read its duration, then signals the subject so
     * the next URL is loaded.
     */
    private class DurationLoader(private val subject: io.reactivex.i.a_2<Int>) : io.reactivex.c.e_2<String, io.reactivex.e_2<Pair<String, Double>>> {
        override fun a(url: String): io.reactivex.e_2<Pair<String, Double>> {
            val player = AudioPlayer()
            val uri = Uri.parse(url)
            player.load(uri)

            return RxAudioPlayer.event(player, PlayerEvent.PREPARED).a(1L).c(io.reactivex.c.e_2<PlayerEvent, Pair<String, Double>> {
                val currentTime = player.duration
                player.stop()

                subject.a_(1)
                Pair(url, currentTime)
            })
        }
    }

    /**
     * Collects durations keyed by URL into one map, which it fills and returns.
     */
    private object ResultAccumulator: io.reactivex.c.b_2<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> {
        override fun a(result: HashMap<String, Double>, pair: Pair<String, Double>): HashMap<String, Double> {
            result.put(pair.first, pair.second)
            return result
        }
    }
}
