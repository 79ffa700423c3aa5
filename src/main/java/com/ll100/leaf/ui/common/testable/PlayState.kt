/*
 * Initial playback state. Outside testing mode it only shows a prompt and disables the evaluator
 * button. In testing mode, tapping play switches the button to pause, builds the controller's
 * stages and then starts playback.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class PlayState : TestablePanelController() {

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)

        if (!controller.containerActivity.isTesting) {
            panel.resetWithPrompt("预览状态不可答题")
            panel.evaluatorControlButton.isEnabled = false
            return
        }

        panel.resetWithPrompt("点击按钮开始播放")
        panel.setButtonTag(QuestionSpeakablePanel.ControlType.play)

        panel.actionButtonTap(QuestionSpeakablePanel.ControlType.play).subscribe {
            panel.setButtonTag(QuestionSpeakablePanel.ControlType.pause)

            controller.buildStages().subscribe(
                {
                    controller.startPlayback()
                },
                { error ->
                    panel.setButtonTag(QuestionSpeakablePanel.ControlType.play)
                    controller.containerActivity.alertError(error)
                }
            ).addTo(disposables)
        }.addTo(disposables)
    }

    override fun onDestroy(controller: TestableController) {
        super.onDestroy(controller)
        // The shared player is released together with this state.
        controller.player.release()
    }
}
