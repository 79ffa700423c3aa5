/*
 * Shows a unit text page in a JsBridgeView and controls its audio with one button, a progress bar
 * and two time labels. onSessionReady loads the page data through loadPage, which subclasses may
 * override. It then loads the bridge's default page and calls the returned handler with the data.
 * The button runs whatever onControlClick currently holds, and play and the player's state events
 * keep switching it among play, pause and resume. Time updates go both to the native progress
 * views and, through sendPlayerMessage, to the page, while the page's seek requests go back into
 * the player.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ListenTextGetRequest
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import java.util.HashMap

/**
 * Self-study listening: the unit text page with its audio, played, paused and sought by the
 * student. Nothing is recorded.
 */
@Version(R.layout.activity_study_unit_text)
open class UnitTextActivity : AccountActivity() {
    val bridgeView: JsBridgeView by bindView(R.id.study_unit_text_bridge_view)
    val controlButton: Button by bindView(R.id.study_textable_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)

    lateinit var courseware: Courseware2
    /**
     * A single player serves the activity's whole life and is released only in onDestroy.
     */
    private val audioPlayer = AudioPlayer()
    /**
     * Holds the subscriptions of the current playback, including the connections of the shared
     * streams.
     */
    private val disposables = CompositeDisposable()
    /**
     * The current action of the control button. It does nothing until the page data has loaded.
     */
    private var onControlClick: () -> Unit = {}

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        setToolbarTitle(courseware.name)
        showProgress("正在加载数据...")
        controlButton.setOnClickListener { onControlClick() }

        // The page asks for a jump to a time given in seconds, as JSON with a numeric "time"
        bridgeView.registerHandler("unit_text.seek") { data ->
            val time = (JsonUtil.fromJson(data, HashMap::class.java) as HashMap<*, *>)["time"] as Double
            // The seek is applied to the player, the native views and the page all at once,
            // without waiting for the player to report the new position.
            audioPlayer.seekTo(time)
            updateProgress(time)
            sendPlayerMessage(mapOf("target" to "player", "event" to "timeupdate", "data" to time))
        }

        // Destructures the triple into the audio URL, the page handler name and the handler data.
        loadPage().observeOn(AndroidSchedulers.mainThread()).flatMap { (audioUrl, handler, data) ->
            onControlClick = { play(audioUrl) }
            // A null URL keeps the button disabled, so play is reached only when there is a URL.
            controlButton.isEnabled = audioUrl != null
            // The handler call is chained with flatMap, so it starts only after loadDefaultPage
            // emits.
            bridgeView.loadDefaultPage().flatMap { bridgeView.callHandler(handler, data) }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ dismissDialog() }, { alertErrorThenFinish(it) })
    }

    /** The page's audio, the page handler that shows the page and its data. */
    protected open fun loadPage(): Observable<Triple<String?, String, Map<String, Any?>>> {
        val request = ListenTextGetRequest()
        request.buildMultipartBuilder().setCourseware(courseware)
        return executeRequest(request).map { Triple(it.unitText.audioUrl, "unit_text_page.init", mapOf("unit_text" to it.unitText, "seekable" to true)) }
    }

    private fun play(audioUrl: String?) {
        // Each load drops the listeners of the previous one, so nothing is told twice
        disposables.clear()
        // The button stays disabled until PREPARED arrives or preparing fails, which blocks a
        // second tap during loading.
        controlButton.isEnabled = false
        // Both streams are published, so each one shares a single upstream subscription among its
        // subscribers and emits nothing until connect is called.
        val stateEvents = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val timeEvents = PlayerEvents.timeUpdate(audioPlayer).publish()

        // The first time update tells the page that playback has actually started.
        disposables.add(timeEvents.take(1).subscribe { sendPlayerMessage(mapOf("target" to "player", "event" to "playing")) })
        disposables.add(timeEvents.subscribe {
            updateProgress(it)
            sendPlayerMessage(mapOf("target" to "player", "event" to "timeupdate", "data" to it))
        })
        // Each state changes the button's label and action. PLAYING offers pause, PAUSED offers
        // resume, and ENDED offers a fresh load of the same URL.
        disposables.add(stateEvents.subscribe({
            when (it) {
                PlayerEvent.PLAYING -> {
                    controlButton.text = "暂停"
                    onControlClick = { audioPlayer.pause() }
                }
                PlayerEvent.PAUSED -> {
                    controlButton.text = "继续"
                    onControlClick = { audioPlayer.play() }
                }
                PlayerEvent.ENDED -> {
                    controlButton.text = "播放"
                    onControlClick = { play(audioUrl) }
                    sendPlayerMessage(mapOf("target" to "player", "event" to "ended"))
                }
                else -> {
                }
            }
        }, { alertError(it) }))

        // The shared streams are connected once the audio is prepared, then playback starts
        disposables.add(PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1).subscribe({
            controlButton.isEnabled = true
            // The streams connect only after all the subscribers above are attached, so the first
            // PLAYING event and the first time update reach them.
            disposables.add(stateEvents.connect())
            disposables.add(timeEvents.connect())
            audioPlayer.play()
        }, {
            controlButton.isEnabled = true
            alertError(it)
        }))
        // Preparing starts last, after the PREPARED listener is in place, so the event cannot
        // arrive before anything is watching for it.
        audioPlayer.prepare(audioUrl?.let { Uri.parse(it) })
    }

    private fun updateProgress(time: Double) {
        // Computes the percent of the track played. For example, 30 into a track of 120 gives 25.
        progressBar.progress = (time / audioPlayer.duration * 100).toInt()
        // Both times are truncated toward zero before formatting.
        currentTimeTextView.text = DisplayFormat.formatDuration(time.toLong())
        totalTimeTextView.text = DisplayFormat.formatDuration(audioPlayer.duration.toLong())
    }

    private fun sendPlayerMessage(data: Map<String, Any>) {
        bridgeView.sendMessage("unit_text_page.player", data)
    }

    override fun onPause() {
        // Playback pauses whenever the activity leaves the foreground, and the button offers
        // resume once PAUSED is reported.
        audioPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Subscriptions are dropped before the player is released, so no listener reacts to the
        // release.
        disposables.clear()
        audioPlayer.release()
        super.onDestroy()
    }
}
