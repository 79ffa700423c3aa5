/*
 * Self-study repeat-after-me on top of StudySpeakableTextActivity. loadPageScript stores the
 * fetched text in pageState, and startPractice prepares that text's audio before it reports
 * readiness. For each sentence, onPageSelected shows the repeat panel and createSpeakable builds a
 * segment controller. The evaluator panel appears when that controller's progress completes, and
 * onPlayAll switches to the play-all panel.
 */
package com.ll100.leaf.ui.student_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.ui.common.speakable.PlayAllPanel
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RepeatTextPanel
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableSegmentController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** Self-study repeat text: each sentence of the unit text is played, then read after it. */
class RepeatTextActivity : StudySpeakableTextActivity() {
    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setToolbarTitle("课本跟读")
    }

    override fun loadPageScript(): Observable<String> {
        val request = RepeatTextRequest()
        request.buildMultipartBuilder().withCourseware(courseware)
        // The response is kept in pageState; the emitted "OK" only signals that loading finished.
        return executeRequest(request).map { text ->
            pageState = text
            "OK"
        }
    }

    override fun onPageSelected(index: Int, autoPlay: Boolean) {
        if (autoPlay) {
            // With autoPlay the player jumps to the sentence's start time; without it the playback
            // position is left unchanged.
            audioPlayer.seekTo(speakableItems[index].time)
        }
        currentIndex = index
        showPanel(RepeatTextPanel(this))
    }

    override fun startPractice(): Observable<Boolean> {
        super.startPractice()
        // Keeps the screen on for the whole practice.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clears earlier results before practice begins; resultStore must already exist.
        resultStore!!.reset()
        // Emits true once the player reports PREPARED, or false after showing the error, and then
        // completes. The listener is subscribed before prepare is called so that the event cannot
        // be missed.
        return Observable.create<Boolean> { observer ->
            PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe({
                observer.onNext(true)
                observer.onComplete()
            }, { error ->
                alertError(error)
                observer.onNext(false)
                observer.onComplete()
            })
            // A text with no audio URL passes null to prepare.
            audioPlayer.prepare(pageState!!.unitText.audioUrl?.let { Uri.parse(it) })
        }
    }

    override fun createSpeakable(index: Int): SpeakableController {
        val controller = SpeakableSegmentController(speakableItems[index], audioPlayer)
        // An error while the controller gets ready shows the error and closes the screen.
        controller.observeReady().subscribe({}, { alertErrorThenFinish(it) })
        // When playback progress completes, the evaluator panel replaces the repeat panel.
        controller.getProgressSubject().subscribe({}, { alertError(it) }, { showPanel(RecordingEvaluatorPanel(this)) })
        // Lets other code stop this sentence's playback later.
        pendingCallback = { controller.stopPlayback() }
        // Every newly created controller starts with its sentence marked as not recorded.
        markRecorded(index, false)
        return controller
    }

    override fun setupPanel() {
        pushPageState(hashMapOf(), arrayListOf())
        super.setupPanel()
    }

    override fun onPlayAll() {
        // Play-all marks the current sentence as recorded before showing its panel.
        markRecorded(currentIndex, true)
        showPanel(PlayAllPanel(this))
    }
}
