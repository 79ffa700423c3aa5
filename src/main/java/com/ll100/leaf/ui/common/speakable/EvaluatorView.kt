/*
 * Runs the recording stage of an evaluator panel. setup starts an evaluation for the view model's
 * current index. It feeds the session's progress into the progress bar and its volume into the
 * visualizer. When progress completes, the panel switches to a disabled waiting state.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import com.ll100.bang_chinese.R
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class EvaluatorView(context: Context) : AudioEvaluatorPanel(context) {

  override fun setup(viewModel: EvaluatorViewModel) {
    super.setup(viewModel)

    updateCount(viewModel)

    evaluatorPrompt.text = "正在录音"

    val session = viewModel.startEvaluation(viewModel.currentIndex)

    // Progress errors are swallowed, so only normal completion moves the panel to showProcessing.
    session.progress
        .subscribe(Consumer { evaluatorProgress.setProgress(it) }, IgnoreErrorConsumer, Action { showProcessing() })

    session.volume
        .subscribe(Consumer { evaluatorVisualizerView.addAmplitude(it) })

    showText(evaluatorRightButton, "已读完, 下一句")

    evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_stop_inverse)
    // The control button and the right button both run the same action, which asks the session to
    // stop recording.
    setClickActions(evaluatorControlButton, evaluatorRightButton, action = { session.stopRecording() })
  }

  /**
   * Hides the right button and disables the control button, so no further stop request can be sent
   * while audio is processed.
   */
  private fun showProcessing() {
    evaluatorPrompt.text = "正在处理音频数据..."
    evaluatorVisualizerView.clear()
    evaluatorRightButton.visibility = View.GONE
    evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_waiting_inverse)
    evaluatorControlButton.isEnabled = false
  }
}
