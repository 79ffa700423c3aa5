/*
 * Prepares the user to record: it shows the item counter, a record icon and a prompt. The control
 * button asks the view model for the start panel, and the left button replays the page through
 * onPageSelected.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import com.ll100.bang_chinese.R

class RecordingEvaluatorPanel(context: Context) : AudioEvaluatorPanel(context) {

    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)

        updateCount(viewModel)

        evaluatorPrompt.text = "点击话筒开始跟读录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_record_inverse)

        // The index is captured at setup time, so the left button always reselects this page.
        val index = viewModel.currentIndex
        evaluatorControlButton.setOnClickListener { viewModel.showStartPanel() }
        showText(evaluatorLeftButton, "重听播放课文")
        setClickAction(evaluatorLeftButton) { viewModel.onPageSelected(index, true) }
    }
}
