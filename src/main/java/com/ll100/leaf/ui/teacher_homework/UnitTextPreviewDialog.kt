/*
 * Previews one courseware item in a dialog. It fetches the item's data according to its kind,
 * loads a default page into a JS bridge view, and sends the data to the page's init handler. When
 * the data carries an audio URL, it also drives an AudioPlayer, and the player's state shows in
 * both the native controls and the page. The control button always runs endAction, a lambda that
 * state events replace with pause, play or reload. Player event streams are published, subscribed,
 * and connected only after the player reports PREPARED. Dismissing the dialog releases the player.
 */
package com.ll100.leaf.ui.teacher_homework

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ListenTextGetRequest
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap

/**
 * The hosting activity runs the requests, shows errors, and has its dismissDialog called once the
 * page has accepted the init data.
 */
class UnitTextPreviewDialog (val userBaseActivity: AccountActivity): AppCompatDialog(userBaseActivity) {

    val audioLayout: LinearLayout by bindView(R.id.audio_layout)
    val bridgeView: JsBridgeView by bindView(R.id.js_bridge_view)
    val cancelButton: TextView by bindView(R.id.cancel_action)
    val controlButton: ImageButton by bindView(R.id.study_textable_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
    val currentTextview: TextView by bindView(R.id.study_textable_current_time)
    val durationTextView: TextView by bindView(R.id.study_textable_total_time)

    /**
     * Set by showCourseware before any load method reads it; reading it earlier throws.
     */
    lateinit var courseware: Courseware2;

    private val disposables = CompositeDisposable()
    /**
     * Stays null while no audio URL has been bound; after binding, the same instance is reused for
     * every replay until dismiss releases it.
     */
    var player: AudioPlayer? = null
        private set
    /**
     * Rebuilds the subscriptions and prepares the audio again; it is a no-op until bindControls
     * runs with a non-null URL.
     */
    private var reloadAction: () -> Unit = {}
    /**
     * The control button's current action: it starts as a reload, then the last state event makes
     * it pause, play or reload.
     */
    private var endAction: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_unittext_publish_preview)
        // Back presses cannot close the dialog, so closing goes through the cancel button and the
        // dismiss override, which releases the player.
        setCancelable(false)
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    override fun show() {
        super.show()
        // Applied after super.show(), so the window fills the screen width and wraps its content
        // height.
        val _lpChild = window!!.attributes
        _lpChild.width = ViewGroup.LayoutParams.MATCH_PARENT
        _lpChild.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = _lpChild
    }

    fun showCourseware(courseware: Courseware2) {
        this.courseware = courseware
        // The flags are checked in order and the first true one wins; if none is true, nothing is
        // requested and the dialog stays empty.
        if (courseware.isReference) {
            loadReference()
        } else if (courseware.isListenText) {
            loadListenText()
        } else if (courseware.isRepeatText) {
            loadRepeatText()
        } else if (courseware.isSpeechText) {
            loadSpeechText()
        }
    }

    override fun dismiss() {
        player?.release()
        super.dismiss()
    }

    private fun loadSpeechText() {
        SpeechTextRequest().let { request ->
            request.buildMultipartBuilder().run {
                withCourseware(courseware)
            }
            // Switched to the main thread because loadAndNotify touches views and the bridge.
            userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe ({ result ->
                loadAndNotify(result.unitText.audioUrl,"unit_text_page.init", mapOf("unit_text" to result.unitText))
            }, { e ->
                userBaseActivity.alertError(e)
            })
        }
    }


    private fun loadRepeatText() {
        RepeatTextRequest().let { request ->
            request.buildMultipartBuilder().run {
                withCourseware(courseware)
            }
            userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe ({ result ->
                loadAndNotify(result.unitText.audioUrl,"unit_text_page.init", mapOf("unit_text" to result.unitText))
            }, { e ->
                userBaseActivity.alertError(e)
            })
        }
    }

    private fun loadReference() {
        ReferenceRequest().let { request ->
            request.buildMultipartBuilder().run {
                withCourseware(courseware)
            }
            userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe ({ result ->
                loadAndNotify(result.mediaUrl,"reference_page.init", mapOf("reference" to result))
            }, { e ->
                userBaseActivity.alertError(e)
            })
        }
    }

    /**
     * Controls are bound first, so the seek handler is registered before the page receives its
     * init data.
     */
    private fun loadAndNotify(audioUrl: String?, target: String, data: Map<String, Any>) {
        bindControls(audioUrl)
        postToBridge(target, data)
    }

    private fun bindControls(audioUrl: String?) {
        // Without audio, the controls are hidden, the player stays null and no seek handler
        // exists.
        if (audioUrl == null) {
            audioLayout.visibility = View.GONE
            return
        }
        player = AudioPlayer()
        controlButton.setOnClickListener { endAction() }

        // The page asks the player to jump to a position given in seconds
        bridgeView.registerHandler("unit_text.seek") {
            // Expects a JSON object whose time value casts to Double. For example, time 30.0 with
            // a duration of 120.0 seeks to 30.0, sets progress to 25 and echoes a timeupdate to
            // the page.
            val params = JsonUtil.fromJson(it, HashMap::class.java) as HashMap<*, *>
            val targetTime = params["time"] as Double
            player!!.seekTo(targetTime)
            updateProgress(targetTime, player!!.duration)
            sendTimeUpdate(targetTime)
        }
        // The button is disabled until preparation ends; doAfterTerminate below enables it again.
        reloadAction = {
            controlButton.isEnabled = false
            playAudio(audioUrl)
        }
        endAction = {
            reloadAction()
        }
    }

    private fun playAudio(audioUrl: String?) {
        // Disposing the previous run's subscriptions keeps a replay from doubling the handlers on
        // the same player.
        disposables.clear()
        // Shared streams, connected once the player is prepared
        val stateEvents = PlayerEvents.eventIn(player!!, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
        val timeEvents = PlayerEvents.timeUpdate(player!!).publish()

        disposables.add(timeEvents.subscribe ({ time ->
            updateProgress(time, player!!.duration)
        },{
        }))

        disposables.add(stateEvents.subscribe ({ event ->
            when (event) {
                PlayerEvent.PLAYING -> {
                    showPauseState()
                    endAction = {
                        player!!.pause()
                    }
                }
                PlayerEvent.PAUSED -> {
                    showResumeState()
                    endAction = {
                        player!!.play()
                    }
                }
                PlayerEvent.ENDED -> {
                    showStartState()
                    endAction = {
                        reloadAction()
                    }
                }
                else -> {

                }
            }
        }, { e ->
            showStartState()
            endAction = {
                reloadAction()
            }
        }))

            // Tells the page "ended" only once per play run.
            disposables.add(stateEvents.filter({ it == PlayerEvent.ENDED }).take(1).subscribe({ event ->
                sendToPage(mapOf(
                        "target" to "player",
                        "event" to "ended"
                ))
            }, {
            }))

        // The first time update is what tells the page that playback has started.
        disposables.add(timeEvents.take (1).subscribe({ time ->
            sendToPage(mapOf(
                    "target" to "player",
                    "event" to "playing"
            ))
        }))

        disposables.add(timeEvents.subscribe({ time ->
            sendTimeUpdate(time)
        }))

        // The pause icon shows while the audio prepares.
        showPauseState()
        val prepared = PlayerEvents.eventIn(player!!, PlayerEvent.PREPARED)
        // Only the first PREPARED event counts, and the button is enabled again whether
        // preparation succeeds or fails.
        disposables.add(prepared.take(1).doAfterTerminate {
            controlButton.isEnabled = true
        }.subscribe({
            // The connections are added to disposables, so the next clear() also disconnects them.
            disposables.add(stateEvents.connect())
            disposables.add(timeEvents.connect())
            player!!.play()
        }, { e ->
            showStartState()
            userBaseActivity.alertError(e)
        }))

        // A null URL is passed to prepare as a null Uri.
        val uri = if (audioUrl != null) Uri.parse(audioUrl) else null
        player!!.prepare(uri)
    }

    fun showStartState() {
        progressBar.progress = 0
        controlButton.setImageResource(R.drawable.audio_start)
    }

    fun showResumeState() {
        controlButton.setImageResource(R.drawable.audio_resume)
    }

    fun showPauseState() {
        controlButton.setImageResource(R.drawable.audio_pause)
    }

    private fun updateProgress(currentPosition: Double?, duration: Double) {
        // Gives a percentage, for example 45 of 180 gives 25. With a duration of 0, Double
        // division yields NaN or infinity, which toInt turns into 0 or Int.MAX_VALUE.
        progressBar.progress = (currentPosition!! / duration * 100).toInt()
        // Both times are truncated to whole units by toLong before formatting.
        currentTextview.text = DisplayFormat.formatDuration(currentPosition.toLong())
        durationTextView.text = DisplayFormat.formatDuration(duration.toLong())
    }

    fun sendToPage(data: Map<String, Any>) {
        // Every player message goes to one handler, even for reference pages; the target and event
        // keys tell the messages apart.
        bridgeView.sendMessage("unit_text_page.player", data)
    }

    fun sendTimeUpdate(time: Double?) {
        sendToPage(mapOf(
                "target" to "player",
                "event" to "timeupdate",
                "data" to time!!
        ))
    }

    private fun postToBridge(event: String, data: Map<String, Any?>) {
        // The init handler is called only after the default page has loaded; a failure in either
        // step shows an error instead of calling dismissDialog.
        bridgeView.loadDefaultPage().flatMap { bridgeView.callHandler(event, data) }.subscribe({
            userBaseActivity.dismissDialog()
        }, { e ->
            userBaseActivity.alertError(e)
        })
    }

    private fun loadListenText() {
        // Follows the same fetch, bind and post path as the other kinds, but the builder is given
        // the courseware through setCourseware.
        ListenTextGetRequest().let { request ->
            request.buildMultipartBuilder().run {
                setCourseware(courseware)
            }
            userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe ({ result ->
                loadAndNotify(result.unitText.audioUrl,"unit_text_page.init", mapOf("unit_text" to result.unitText))
            }, { e ->
                userBaseActivity.alertError(e)
            })
        }
    }
}
