/*
 * Handles a question that has already been answered. It tags the button as play, shows one of two
 * prompts depending on whether the container activity is testing, and disables the evaluator
 * button in both cases.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class CompletedState : TestablePanelController() {

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)
        panel.setButtonTag(QuestionSpeakablePanel.ControlType.play)

        if (controller.containerActivity.isTesting) {
            panel.resetWithPrompt("该题目已完成")
            panel.evaluatorControlButton.isEnabled = false
            return
        }

        panel.resetWithPrompt("预览状态不可答题")
        panel.evaluatorControlButton.isEnabled = false
    }
}
