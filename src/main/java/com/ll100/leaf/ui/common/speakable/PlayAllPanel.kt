/*
 * After the shared setup, sets full progress and a start drawable, then wires the button to
 * process the recordings and submit the resulting entries.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import com.ll100.bang_chinese.R
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Shown once every item is read: the control button processes the recordings and submits them.
 */
open class PlayAllPanel(context: Context) : AudioEvaluatorPanel(context) {
    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)
        evaluatorProgress.progress = 100
        evaluatorPrompt.text = "已全部读完, 点击按钮提交"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
        setClickAction(evaluatorControlButton) {
            // The button is disabled for the whole run, so a second tap can't start another
            // submit; doFinally re-enables it on success or error.
            evaluatorControlButton.isEnabled = false
            viewModel.processRecordings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { viewModel.submitRecord(it) }
                    .doFinally { evaluatorControlButton.isEnabled = true }
                    .subscribe({}, {})
        }
    }
}
