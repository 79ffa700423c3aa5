/*
 * Binds one item's playback controller to the panel: progress drives the bar, ready events flip
 * the prompt and the button tag, and the tag decides what a tap does.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.PlayerEvent

/**
 * Playback panel for the current item, with a pause/resume toggle and a skip button.
 */
class RepeatTextPanel(context: Context) : AudioEvaluatorPanel(context) {
    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)

        // The panel opens in the playing state before the controller reports anything.
        showPausedPrompt()
        updateCount(viewModel);

        val controller = viewModel.createSpeakable(viewModel.currentIndex)
        // A progress error resets the bar to 0.
        controller.getProgressSubject().subscribe(
                { percentage -> evaluatorProgress.progress = percentage },
                { err -> evaluatorProgress.progress = 0 })
        // Playing shows the pause control, and a paused player shows the resume control.
        controller.observeReady().subscribe(
                { playing -> if (playing) showPausedPrompt() else showPlayingPrompt() }, {})
        evaluatorControlButton.setOnClickListener {
            // The tag is PLAYING while audio runs, so a click pauses it. Any other tag resumes.
            val nextState = evaluatorControlButton.tag
            if (nextState == PlayerEvent.PLAYING) {
                controller.stopPlayback()
            } else {
                controller.resumePlayback()
            }
        }
        showText(evaluatorRightButton as TextView, "跳过播放")
        // The skip button calls pausePlayback, while the control button's pause path calls
        // stopPlayback.
        evaluatorRightButton.setOnClickListener {
            controller.pausePlayback()
        }
        // Starts only after subscribing, since the subjects do not replay earlier progress.
        controller.startPlayback();
    }

    /**
     * Sets the resume state, with the start drawable and the PAUSED tag, so the next tap calls
     * resumePlayback.
     */
    private fun showPlayingPrompt() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
        evaluatorControlButton.tag = PlayerEvent.PAUSED
    }

    /**
     * Sets the playing state, with the pause drawable and the PLAYING tag, so the next tap calls
     * stopPlayback.
     */
    private fun showPausedPrompt() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
        evaluatorControlButton.tag = PlayerEvent.PLAYING
    }
}
