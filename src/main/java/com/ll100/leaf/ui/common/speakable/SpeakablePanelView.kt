/*
 * Shows the starting panel for an exercise. A click on the control button switches to a disabled
 * "playing" state while the view model's startPractice runs. A true result selects page 0, and a
 * false one restores the start state.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R

class SpeakablePanelView(context: Context) : AudioEvaluatorPanel(context) {
    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)
        evaluatorCount.text = "1/" + viewModel.itemCount
        showStartState()

        // Each click subscribes to a new startPractice stream. showPlayingState disables the
        // button, so no further clicks arrive until showStartState enables it again.
        RxView.clicks(evaluatorControlButton)
                .flatMap<Boolean> {
                    showPlayingState()
                    viewModel.startPractice()
                }
                .subscribe { success ->
                    if (success) {
                        viewModel.onPageSelected(0, false)
                    } else {
                        showStartState()
                    }
                }
    }

    private fun showPlayingState() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
        evaluatorControlButton.isEnabled = false
    }

    private fun showStartState() {
        evaluatorPrompt.text = "点击按钮开始作业"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
        evaluatorControlButton.isEnabled = true
    }

}
