/*
 * Plays a homework's listening audio next to its text page in a JavaScript bridge view, and
 * reports progress to the server. When the session starts, it fetches the paper and then sets up
 * one of two states. The start state fetches the homework paper, plays the audio and saves
 * progress. The completed state lets the page seek within the audio. Playback events come from two
 * published streams whose subscribers attach first and which are connected only when the audio is
 * prepared. Every player subscription lives in playerDisposables, which is cleared on each rebind
 * and on destroy.
 */
package com.ll100.leaf.ui.student_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ListenTextGetRequest
import com.ll100.leaf.client.ListenTextRecordUpdateRequest
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.UnitElement
import com.ll100.leaf.ui.common.widget.JsBridgeView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import java.util.HashMap
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_homework_listening)
class ListenTextActivity : StudentHomeworkActivity() {
    val headerView: HomeworkTextableHeader by bindView(R.id.homework_listen_text_header_view)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)

    var detailDialog: HomeworkDetailDialog? = null

    private var paper: UnitElement? = null

    lateinit var audioPlayer: AudioPlayer

    /**
     * onPlay starts a fresh playback run, and onControlClick is what the header button runs. Both
     * start as no-ops, so taps before the paper loads do nothing; both are reassigned as the state
     * changes.
     */
    private var onPlay: () -> Unit = {}
    private var onControlClick: () -> Unit = {}

    /**
     * Holds every player subscription and the connections of the published streams, so clearing it
     * stops all callbacks of an earlier binding.
     */
    private val playerDisposables = CompositeDisposable()

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        setToolbarTitle("课本听力")
        showProgress("正在加载数据...")
        audioPlayer = AudioPlayer()
        // The listener reads onControlClick at tap time, so later reassignments take effect
        // without setting a new listener.
        headerView.controlButton.setOnClickListener { onControlClick() }

        // As written, when helper reports the homework unfinished only workathon and homework are
        // shown; otherwise homeworkPaper is shown too and must be non-null.
        if (helper.isHomeworkUnfinished()) {
            showFinishedHeader()
        } else {
            showUnfinishedHeader()
        }

        loadPaper()
        setupDetailClick()
    }

    private fun setupDetailClick() {
        headerView.textableDetailTextView.setOnClickListener {
            detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null)
            detailDialog?.show()
        }
    }

    private fun showFinishedHeader() {
        headerView.setHomeworkInfo(workathon, homework)
    }

    private fun showUnfinishedHeader() {
        headerView.setHomeworkInfo(workathon, homework)
        headerView.setHomeworkPaper(homeworkPaper!!)
    }

    private fun loadPaper() {
        // Both branches send the same request and differ only in which state is set up once the
        // paper arrives on the main thread; a failure alerts and closes the screen.
        if (helper.isHomeworkUnfinished()) {
            buildPaperRequest().observeOn(AndroidSchedulers.mainThread()).subscribe({
                paper = it
                setupStartState()
            }, {
                alertErrorThenFinish(it)
            })
        } else {
            buildPaperRequest().observeOn(AndroidSchedulers.mainThread()).subscribe({
                paper = it
                setupCompletedState()
            }, {
                alertErrorThenFinish(it)
            })
        }
    }

    private fun buildPaperRequest(): Observable<UnitElement> {
        // The request is configured with the homework's courseware before executeRequest turns it
        // into an observable.
        return ListenTextGetRequest().apply {
            buildMultipartBuilder().setCourseware(homework.courseware)
        }.run {
            executeRequest(this)
        }
    }

    private fun setupStartState() {
        initPage(false)

        // Each run tracks the start, keeps the screen on and disables the button until the audio
        // is prepared. It then fetches the homework paper and binds the player with saving
        // enabled.
        onPlay = {
            mixpanel.trackEvent("学生开始作业练习", paper!!, workathon, homework)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            headerView.controlButton.isEnabled = false

            fetchHomeworkPaper().observeOn(AndroidSchedulers.mainThread()).subscribe({
                bindPlayer(true)
            }, {
                alertErrorThenFinish(it)
            })
        }
        onControlClick = { onPlay() }
    }

    private fun setupCompletedState() {
        mixpanel.trackEvent("学生完成作业练习", paper!!, workathon, homework)

        // The page sends seek requests as JSON with a numeric "time". The player jumps there, the
        // header shows time over duration (30 of 120 gives 0.25), and the time is sent back to
        // keep the page in sync. A missing "time" makes the Double cast throw.
        bridgeView.registerHandler("unit_text.seek", { data: String ->
            val map = JsonUtil.fromJson(data, HashMap::class.java) as HashMap<*, *>
            val time = map["time"] as Double
            audioPlayer.seekTo(time)
            headerView.setProgress(time / audioPlayer.duration)
            sendTimeUpdate(time)
        })

        initPage(true)
        // In the completed state a replay binds the player without saving progress or submitting.
        onPlay = {
            headerView.controlButton.isEnabled = false
            bindPlayer(false)
        }
        onControlClick = { onPlay() }
    }

    private fun initPage(seekable: Boolean?) {
        // The default page must finish loading before init is called with the text and the
        // seekable flag. The progress dialog closes only after init succeeds.
        bridgeView.loadDefaultPage().flatMap {
            val unitText = paper!!.unitText
            val params = mapOf("unit_text" to unitText, "seekable" to seekable!!)
            bridgeView.callHandler("unit_text_page.init", params)
        }.subscribe({
            dismissDialog()
        }, {
            alertErrorThenFinish(it)
        })

    }

    fun sendPlayerMessage(data: Map<String, Any>) {
        bridgeView.sendMessage("unit_text_page.player", data)
    }

    /**
     * d must be non-null; it is sent as the "data" of a "timeupdate" player event.
     */
    fun sendTimeUpdate(d: Double?) {
        sendPlayerMessage(mapOf("target" to "player", "event" to "timeupdate", "data" to d!!))
    }

    /**
     * Saves the played time with finished set to false; a failure only alerts and leaves playback
     * running.
     */
    fun saveProgress(d: Double) {
        ListenTextRecordUpdateRequest().apply {
            buildMultipartBuilder()
                    .setHomeworkPaper(homeworkPaper!!)
                    .setFinished(false)
                    .setPlayedTime(d)
        }.run {
            executeRequest(this).observeOn(AndroidSchedulers.mainThread()).subscribe({}, {
                alertError(it)
            })
        }
    }

    private fun bindPlayer(saveable: Boolean) {
        // Clearing first stops a replay from stacking duplicate UI updates, page messages or saves
        // on top of the previous binding.
        playerDisposables.clear()

        // publish keeps both streams silent until connect, so every subscriber added below sees
        // events from the very first one.
        val playerStateEvents = PlayerEvents.eventIn(audioPlayer,
                PlayerEvent.PLAYING,
                PlayerEvent.PAUSED,
                PlayerEvent.ENDED).publish()
        val playerTimeEvents = PlayerEvents.timeUpdate(audioPlayer).publish()

        bindPlaybackState(playerStateEvents, playerTimeEvents)
        bindPlayerEvents(playerStateEvents, playerTimeEvents)
        if (saveable) bindPlaybackTimers(playerStateEvents, playerTimeEvents)

        headerView.showPlaying()

        // the shared player streams are connected once the audio is prepared
        playerDisposables.add(PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1).doOnComplete {
            // take(1) completes after the first PREPARED event, which re-enables the button that
            // onPlay disabled.
            headerView.controlButton.isEnabled = true
        }.subscribe({
            // The streams are connected before play(), so the PLAYING event and the first time
            // updates reach their subscribers.
            playerDisposables.add(playerStateEvents.connect())
            playerDisposables.add(playerTimeEvents.connect())
            audioPlayer.play()
            if (!homeworkPaper?.isFinished()!!) {
                headerView.showReady()
            }
        }, {
            headerView.showStopped()
            alertError(it)
        }))

        val audioUrl = paper!!.unitText.audioUrl
        // A null audioUrl passes null to prepare.
        audioPlayer.prepare(audioUrl?.run {
            Uri.parse(this)
        })
    }

    private fun bindPlaybackState(playerEvents: Observable<PlayerEvent>,
                                  playerTimeEvents: Observable<Double>) {

        // timeUpdate
        playerDisposables.add(playerTimeEvents.subscribe({
            headerView.setProgress(it / audioPlayer.duration)
        }, {

        }))

        // playbackState
        playerDisposables.add(playerEvents.subscribe({
            // Each state swaps the button's action: while playing it pauses, while paused it
            // resumes, and after the end it starts a new run through onPlay. A stream error is
            // handled like an end.
            when (it) {
                // start playing
                PlayerEvent.PLAYING -> {
                    headerView.showPlaying()
                    onControlClick = { audioPlayer.pause() }
                }

                // paused
                PlayerEvent.PAUSED -> {
                    headerView.showPaused()
                    onControlClick = { audioPlayer.play() }
                }

                // ended
                PlayerEvent.ENDED -> {
                    headerView.showStopped()
                    onControlClick = { onPlay() }
                }
                else -> {
                }
            }
        }, {
            headerView.showStopped()
            onControlClick = { onPlay() }
        }))
    }

    private fun bindPlayerEvents(playerStateEvents: Observable<PlayerEvent>,
                                 playerTimeEvents: Observable<Double>) {
        // The page is told about the end only once per binding.
        playerDisposables.add(playerStateEvents.filter { it === PlayerEvent.ENDED }
                .take(1).subscribe({
                    sendPlayerMessage(mapOf("target" to "player", "event" to "ended"))
                }, {
                }))

        // The first time update is what tells the page that playback has started.
        playerDisposables.add(playerTimeEvents.take(1).subscribe {
            sendPlayerMessage(mapOf("target" to "player", "event" to "playing"))
        })

        playerDisposables.add(playerTimeEvents.subscribe {
            sendTimeUpdate(it)
        })
    }

    private fun bindPlaybackTimers(playerStateEvents: Observable<PlayerEvent>,
                                   playerTimeEvents: Observable<Double>) {
        // Every time update is saved. If five seconds pass without one, timeout ends this
        // subscription through the empty error handler, and no more saves happen for this binding.
        playerDisposables.add(playerTimeEvents.timeout(5, TimeUnit.SECONDS).subscribe({
            saveProgress(it)
        }, {

        }))

        // The first end of playback in a saving binding marks the header finished and submits.
        playerDisposables.add(playerStateEvents
                .filter { it === PlayerEvent.ENDED }
                .take(1).subscribe({
                    headerView.showFinished()
                    submitHomework()
                }, {
                }))
    }

    private fun submitHomework() {
        showProgress("正在提交数据, 请稍后...")
        headerView.controlButton.isEnabled = false

        // The final record sends the header's spent time as an Int, finished set to true, and the
        // full duration as the played time; spentTime must be non-null.
        ListenTextRecordUpdateRequest().apply {
            buildMultipartBuilder()
                    .setHomeworkPaper(homeworkPaper!!)
                    .setSpentTime(headerView.spentTime!!.toInt())
                    .setFinished(true)
                    .setPlayedTime(audioPlayer.duration)
        }.run {
            executeRequest(this).observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                headerView.controlButton.isEnabled = true
            }.subscribe({
                // On success the returned paper replaces the local one. The screen then switches
                // to the completed state, which reloads the page as seekable and makes replays
                // unsaved.
                homeworkPaper = it.homeworkPaper
                setupCompletedState()
                helper.finishHomework()
                headerView.setHomeworkPaper(homeworkPaper!!)
                CoursewareFinishedDialog(this@ListenTextActivity).showHomework(homework)
            }, {
                val errorMessage = getErrorMessage(it)
                // Declining completes the dialog without a value, so isEmpty tells the two
                // buttons apart.
                confirmDialog(title = "作业提交失败", message = "$errorMessage\n是否要重新提交?",
                        action = "重新提交", cancel = "放弃").isEmpty().subscribe({ declined ->
                    if (declined) {
                        // Declining re-enables the button and returns to the start state, so the
                        // audio can be played and submitted again; retrying calls submitHomework
                        // afresh.
                        headerView.controlButton.isEnabled = true
                        setupStartState()
                    } else {
                        submitHomework()
                    }
                }, {})
            })
        }
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the player is released, so no bound callback runs
        // against it after release.
        playerDisposables.clear()
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Playback stops whenever the screen leaves the foreground and does not resume on its own.
        audioPlayer.pause()
        super.onPause()
    }
}
