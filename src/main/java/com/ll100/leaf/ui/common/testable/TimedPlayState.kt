package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.RxAudioPlayer
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Plays the span from offset for duration seconds, mirroring player events onto the panel.
 */
open class TimedPlayState(val offset: Double, val duration: Double) : TestablePanelController() {

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)
        panel.evaluatorCount.visibility = View.GONE

        // Starts playback as soon as the player reports PREPARED, so no tap is needed to begin.
        RxAudioPlayer.event(controller.player, PlayerEvent.PREPARED).a(
            { controller.player.play() },
            { }
        ).addTo(disposeBag)

        controller.player.timeUp().a(AndroidSchedulers.mainThread()).a(
            {
                // Progress is measured from offset, so with offset 12.0 and a player time of 15.5
                // the bar shows 3.5 of duration.
                panel.updateProgress(it - offset, duration)
            }, { }
        ).addTo(disposeBag)

        controller.player.eventStream()
            .a(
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
                            // Reaching the end hands control back to the controller, the same path
                            // as the ENDED check below.
                            controller.onPlayClicked()
                        }
                    }
                },
                {
                    controller.activity.alertError(it)
                }
            ).addTo(disposeBag)

        panel.actionButtonTap(QuestionSpeakablePanel.ControlType.play, QuestionSpeakablePanel.ControlType.pause).c {
            // Taps are ignored until the player has been prepared
            if (controller.player.state == PlayerEvent.PENDING) return@c

            when (it) {
                QuestionSpeakablePanel.ControlType.play -> controller.player.play()
                QuestionSpeakablePanel.ControlType.pause -> controller.player.pause()
                else -> { }
            }
        }.addTo(disposeBag)

        // A player left paused by an earlier state resumes here, because no PAUSED event will
        // arrive to prompt it.
        if (controller.player.state == PlayerEvent.PAUSED) {
            controller.player.play()
        }

        // A player that already ended will never emit ENDED again, so the hand-off is made
        // directly.
        if (controller.player.state == PlayerEvent.ENDED) {
            controller.onPlayClicked()
        }
    }

    override fun onDestroy(controller: TestableController) {
        super.onDestroy(controller)
        controller.player.release()
    }
}
