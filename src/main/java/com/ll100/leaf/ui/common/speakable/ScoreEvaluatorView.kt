/*
 * Shows the result of one scored sentence: a graded prompt with the score, a progress bar coloured
 * by grade, the "n/total" count, and buttons to re-read or move on. setup takes the current item's
 * score from the view model's result store, rounds it to one decimal and passes it to
 * showScoreFeedback. A score under badLine locks the forward controls unless that item has already
 * failed at least twice. The right and control buttons go to the next page, or to playing
 * everything on the last item. The left button reopens the evaluation panel.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.ll100.bang_chinese.R
import java.util.Locale

open class ScoreEvaluatorView(context: Context) : AudioEvaluatorPanel(context) {
    internal var badDrawable: Drawable? = null
    internal var sosoDrawable: Drawable? = null

    /**
     * Grade boundaries: a score under badLine gets the bad prompt and drawable, and a score under
     * sosoLine gets the poor ones.
     */
    internal var badLine: Double? = 60.0
    internal var sosoLine: Double? = 70.0

    init {
        badDrawable = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_bad)
        sosoDrawable = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_poor)
    }

    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)
        updateCount(viewModel);

        // The bar is always shown full here; only its drawable reflects the grade.
        evaluatorProgress.progress = 100
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_next_selector)

        val index = viewModel.currentIndex
        evaluatorCount.text = (index + 1).toString() + "/" + viewModel.itemCount

        val session = viewModel.resultStore!!
        val score = session.getItemScore(index)
        // Formatting with Locale.US keeps a dot as the decimal separator, so parseDouble can read
        // the text back. Example: 59.96 becomes 60.0 and is graded as poor, while the lock check
        // below still compares the unrounded 59.96.
        showScoreFeedback(java.lang.Double.parseDouble(java.lang.String.format(Locale.US, "%.1f", score).removeSuffix(".0")))

        // a failing score locks the controls until the sentence has failed twice
        if (score!! < badLine!! && session.getFailedTime(index) < 2) {
            disableControls()
        }

        if (viewModel.hasNext()) {
            showText(evaluatorRightButton as TextView, "开始下一句")
        } else {
            showText(evaluatorRightButton as TextView, "预览成绩")
        }
        // Both buttons run the same action. With index 2 of 5 it selects page 3; on the last item
        // it calls onPlayAll.
        setClickActions(evaluatorRightButton, evaluatorControlButton) {
            if (viewModel.hasNext()) {
                viewModel.onPageSelected(index + 1, false)
            } else {
                viewModel.onPlayAll()
            }
        }

        showText(evaluatorLeftButton as TextView, "重读本句")
        setClickAction(evaluatorLeftButton) { viewModel.showEvaluationPanel() }
    }

    /**
     * Only the forward controls are disabled and the right button is dimmed to 60% opacity. The
     * left re-read button stays usable.
     */
    protected open fun disableControls() {
        evaluatorControlButton.isEnabled = false
        evaluatorRightButton.isEnabled = false
        evaluatorRightButton.alpha = 0.6f
    }

    /**
     * Below 60 and below 70 set the bad and poor drawables. Scores from 70 change only the text,
     * so the bar keeps its current drawable.
     */
    protected open fun showScoreFeedback(score: Double?) {
        if (score!! < badLine!!) {
            evaluatorPrompt.text = "此句跟读不合格, 请重新跟读! (" + score + "分)"
            evaluatorProgress.progressDrawable = badDrawable
        } else if (score < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎, 建议重新跟读! (" + score + "分)"
            evaluatorProgress.progressDrawable = sosoDrawable
        } else if (score < 90) {
            evaluatorPrompt.text = "读得不错, 再接再厉! (" + score + "分)"
        } else {
            evaluatorPrompt.text = "读得太棒了! (" + score + "分)"
        }
    }
}
