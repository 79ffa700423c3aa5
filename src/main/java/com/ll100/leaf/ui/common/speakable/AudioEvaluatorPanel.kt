/*
 * A base view that inflates the evaluator panel layout into itself and gives subclasses its
 * progress bar, prompt, two text buttons, control button, visualizer and counter. Subclasses call
 * super.setup first, which only swaps in a themed progress drawable, and then set their own
 * prompt, icons and click handling. Clicks are wired through RxView click streams whose errors are
 * dropped.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import io.reactivex.functions.Consumer
import kotterknife.bindView

open class AudioEvaluatorPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    /**
     * These views are looked up in the inflated layout, so the inflate call in init has to run
     * before any of them is read.
     */
    val evaluatorProgress by bindView<ProgressBar>(R.id.repeat_text_monitor_progress)
    val evaluatorPrompt by bindView<TextView>(R.id.repeat_text_monitor_prompt)
    val evaluatorRightButton by bindView<Button>(R.id.repeat_text_monitor_right)
    val evaluatorLeftButton by bindView<Button>(R.id.repeat_text_monitor_left)
    val evaluatorControlButton by bindView<ImageButton>(R.id.repeat_text_monitor_control)
    val evaluatorVisualizerView by bindView<VisualizerView>(R.id.repeat_text_monitor_visualizer)
    val evaluatorCount by bindView<TextView>(R.id.repeat_text_monitor_count)

    init {
        LayoutInflater.from(context).inflate(R.layout.courseware_audio_evaluator_panel, this)
        // Every panel starts out showing the start icon until a subclass changes it.
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
    }

    fun showText(textView: TextView, text: String) {
        textView.visibility = View.VISIBLE
        textView.text = text
    }

    open fun setup(viewModel: EvaluatorViewModel) {
        val value = TypedValue()
        // The resolved resourceId is compared with the teacher theme colour. On a match the
        // progress bar gets the teacher drawable, and otherwise the layout's own drawable stays.
        context.theme.resolveAttribute(com.tt.R.attr.colorPrimary, value, true)
        val colorId = value.resourceId
        if (colorId == R.color.teacher_theme) {
            evaluatorProgress.progressDrawable = ContextCompat.getDrawable(context, R.drawable.teacher_repeat_text_monitor_progress)
        }
    }

    fun setClickActions(view1: View, view2: View, action: () -> Unit) {
        setClickAction(view1, action)
        setClickAction(view2, action)
    }

    fun setClickAction(view: View, action: () -> Unit) {
        // Passing IgnoreErrorConsumer as the error handler means a failing click stream is
        // silently ended. Without it, RxJava would report the error as not implemented.
        RxView.clicks(view).subscribe(Consumer { action.invoke() }, IgnoreErrorConsumer)
    }

    protected fun updateCount(viewModel: EvaluatorViewModel) {
        val index = viewModel.currentIndex
        // currentIndex counts from zero, so index 2 of 5 items shows "3/5".
        evaluatorCount.text =  "${ index + 1 }" + "/" + viewModel.itemCount
    }

    /**
     * Swallows every error it receives and does nothing with it.
     */
    private object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }
}
