/*
 * The panel is driven from outside: callers set the button tag, prompt and progress, and listen
 * for taps through actionButtonTap, which reports the tag at the time of the click.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import io.reactivex.Observable

/**
 * The evaluator panel of a speaking question; the control button's tag is the action a tap asks for.
 */
class QuestionSpeakablePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AudioEvaluatorPanel(context, attrs) {
    enum class ControlType { play, pause, record, retry }

    fun setButtonTag(type: ControlType) {
        // play and retry share a drawable, so only the tag tells them apart.
        evaluatorControlButton.tag = type
        val drawable = when (type) {
            ControlType.play, ControlType.retry -> R.drawable.player_control_start_inverse
            ControlType.pause -> R.drawable.player_control_pause_inverse
            ControlType.record -> R.drawable.player_control_stop_inverse
        }
        evaluatorControlButton.background = ContextCompat.getDrawable(context, drawable)
    }

    fun actionButtonTap(vararg types: ControlType): Observable<ControlType> {
        // Each click emits the current tag, kept only if it is among types; a click before any
        // setButtonTag fails the cast on a null tag.
        return RxView.clicks(evaluatorControlButton).map { evaluatorControlButton.tag as ControlType }.filter { types.contains(it) }
    }

    fun setPromptText(text: String) {
        evaluatorPrompt.text = text
    }

    fun resetWithPrompt(text: String) {
        evaluatorProgress.progress = 0
        // Clears the count, progress and waveform, so a new attempt starts blank.
        evaluatorCount.text = ""
        evaluatorVisualizerView.clear()
        setPromptText(text)
    }

    fun setProgressWithoutBar(count: Int) {
        // Shows the count as plain text with an empty bar; for example, 3 shows "3".
        evaluatorProgress.progress = 0
        showText(evaluatorCount, count.toString())
    }

    // e.g. 3.5 of 10.0 seconds fills 35% of the bar
    fun updateProgress(current: Double, total: Double) {
        evaluatorProgress.progress = if (total > 0) (current / total * 100).toInt() else 0
        // Both values are truncated, so 3.5 of 10.0 shows "3/10"; a total of 0 leaves the bar
        // empty.
        showText(evaluatorCount, "${current.toInt()}/${total.toInt()}")
    }

    fun showRecording() {
        setPromptText("正在录音")
        setButtonTag(ControlType.record)
        evaluatorVisualizerView.clear()
    }

    fun addVisualizerSample(sample: Double) {
        evaluatorVisualizerView.addAmplitude(sample)
    }

    fun setLeftButtonText(text: String) {
        showText(evaluatorLeftButton, text)
    }

    fun hideLeftButton() {
        evaluatorLeftButton.visibility = View.GONE
    }
}
