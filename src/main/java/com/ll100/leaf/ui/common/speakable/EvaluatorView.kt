package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import com.ll100.bang_chinese.R
import io.reactivex.c.a_2
import io.reactivex.c.d_2

class EvaluatorView(context: Context) : AudioEvaluatorPanel(context) {

  override fun setup(viewModel: EvaluatorViewModel) {
    super.setup(viewModel)

    updateCount(viewModel)

    evaluatorPrompt.text = "正在录音"

    val session = viewModel.createRecordingSession(viewModel.currentEntry())

    // When progress completes, the panel switches to the processing state; progress errors are
    // dropped so the recording UI stays as it is.
    session.progressUpdates()
        .a(d_2 { evaluatorProgress.setProgress(it) }, IgnoreErrorConsumer, a_2 { showProcessing() })

    session.volumeUpdates()
        .c(d_2 { evaluatorVisualizerView.addAmplitude(it) })

    evaluatorRightButton.showText("已读完, 下一句")

    evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_stop_inverse)
    // The stop button and the right button both stop the session, which ends progress updates and
    // triggers showProcessing.
    evaluatorControlButton.setClickActions(evaluatorRightButton, action = { session.stop() })
  }

  private fun showProcessing() {
    evaluatorPrompt.text = "正在处理音频数据..."
    evaluatorVisualizerView.reset()
    evaluatorRightButton.visibility = View.GONE
    evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_waiting_inverse)
    // Disabled so the session cannot be stopped again while audio is processed.
    evaluatorControlButton.isEnabled = false
  }
}
