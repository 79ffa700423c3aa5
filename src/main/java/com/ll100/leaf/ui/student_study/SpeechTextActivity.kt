/*
 * Runs the read-aloud practice for a unit text when there is no audio to follow. The page script
 * comes from a SpeechTextRequest and is stored in pageState. Selecting a page marks it unrecorded
 * and shows an EvaluatorView. Playing all marks the current page recorded and swaps in a
 * SpeechTextPanel. No per-sentence speakable controllers are built, and createSpeakable throws if
 * it is called.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.EvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeechTextPanel
import io.reactivex.Observable

/** Self-study speech text: the unit text is read aloud sentence by sentence, with no audio to follow. */
class SpeechTextActivity : StudySpeakableTextActivity() {
    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setToolbarTitle("课本朗读")
    }

    override fun loadPageScript(): Observable<String> {
        val request = SpeechTextRequest()
        request.buildMultipartBuilder().withCourseware(courseware)
        // The downloaded text is kept as the page state, and the emitted "OK" only signals that
        // loading finished.
        return executeRequest(request).map { text ->
            pageState = text
            "OK"
        }
    }

    override fun onPageSelected(index: Int, autoPlay: Boolean) {
        currentIndex = index
        markRecorded(currentIndex, false)
        showPanel(EvaluatorView(this))
    }

    override fun startPractice(): Observable<Boolean> {
        super.startPractice()
        // Keeps the screen from sleeping while the student reads.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // resultStore must already exist at this point, or the !! throws. Earlier results are
        // cleared before each practice run.
        resultStore!!.reset()
        return Observable.just(true)
    }

    override fun createSpeakable(index: Int): SpeakableController {
        throw NotImplementedError("should never invoke!")
    }

    override fun setupPanel() {
        // An empty map and an empty list are pushed before the base setup runs, so the base panel
        // starts from blank page state.
        pushPageState(hashMapOf(), arrayListOf())
        super.setupPanel()
    }

    override fun onPlayAll() {
        markRecorded(currentIndex, true)
        showPanel(SpeechTextPanel(this))
    }
}
