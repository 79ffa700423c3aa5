/*
 * Fills the bar to 100 and disables the control button after the shared setup.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import com.ll100.bang_chinese.R

/**
 * Shown when the work is finished; nothing is left to do on it.
 */
class FinishedPanel(context: Context) : AudioEvaluatorPanel(context) {
    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)
        evaluatorProgress.progress = 100
        evaluatorPrompt.text = "已完成"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_waiting_inverse)
        // Disabling the button stops taps, and the waiting drawable marks it as inactive.
        evaluatorControlButton.isEnabled = false
    }
}
