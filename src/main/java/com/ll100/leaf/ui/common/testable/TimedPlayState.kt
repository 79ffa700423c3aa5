/*
 * Plays one audio segment given by offset and duration. It starts the player once it is prepared,
 * shows progress relative to the offset, reflects PLAYING and PAUSED in the prompt and button, and
 * calls onPlayClicked when playback ends. Play and pause taps drive the player directly. On entry,
 * a paused player resumes and an already ended one advances at once.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Open so that EntryPlayState can derive offset and duration from a question.
 */
open class TimedPlayState(val offset: Double, val duration: Double) : TestablePanelController() {

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)
        panel.evaluatorCount.visibility = View.GONE

        // Plays as soon as the player reports PREPARED, and errors on this stream are ignored.
        PlayerEvents.eventIn(controller.player, PlayerEvent.PREPARED).subscribe(
            { controller.player.play() },
            { }
        ).addTo(disposables)

        PlayerEvents.timeUpdate(controller.player).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                // Time updates are moved to the main thread before the panel changes. For example,
                // offset 12.0 and a time of 15.0 show 3.0 of the duration.
                panel.updateProgress(it - offset, duration)
            }, { }
        ).addTo(disposables)

        PlayerEvents.event(controller.player)
            .subscribe(
                {
                    when (it) {
                        PlayerEvent.PLAYING -> {
                            panel.setPromptText("正在播放")
                            panel.setButtonTag(QuestionSpeakablePanel.ControlType.pause)
                        }
                        PlayerEvent.PAUSED -> {
                            panel.setPromptText("点击按钮继续播放")
                            panel.setButtonTag(QuestionSpeakablePanel.ControlType.play)
                        }
                        PlayerEvent.ENDED -> {
                            controller.onPlayClicked()
                        }
                        else -> { }
                    }
                },
                {
                    // Errors on the event stream are shown to the user, unlike those on the
                    // prepared and time streams.
                    controller.containerActivity.alertError(it)
                }
            ).addTo(disposables)

        panel.actionButtonTap(QuestionSpeakablePanel.ControlType.play, QuestionSpeakablePanel.ControlType.pause).subscribe {
            // Taps are ignored until the player has been prepared
            if (controller.player.state == PlayerEvent.PENDING) return@subscribe

            when (it) {
                QuestionSpeakablePanel.ControlType.play -> controller.player.play()
                QuestionSpeakablePanel.ControlType.pause -> controller.player.pause()
                else -> { }
            }
        }.addTo(disposables)

        // Resumes a player left paused by an earlier state, such as the pause in
        // CountdownRecordState.
        if (controller.player.state == PlayerEvent.PAUSED) {
            controller.player.play()
        }

        // If playback already finished before this state was applied, it advances now instead of
        // waiting for an ENDED event.
        if (controller.player.state == PlayerEvent.ENDED) {
            controller.onPlayClicked()
        }
    }

    override fun onDestroy(controller: TestableController) {
        super.onDestroy(controller)
        // The shared player is released with the state, as PlayState also does.
        controller.player.release()
    }
}
