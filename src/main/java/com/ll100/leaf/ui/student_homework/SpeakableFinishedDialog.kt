/*
 * Non-cancelable dialog shown after a speaking submission, with the courseware name, a formatted
 * accuracy score, a close button and an optional next button. Its views are bound lazily, so they
 * can only be touched after onCreate has set the layout.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ScoreFormatter
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.RecordingResult
import kotterknife.bindView

class SpeakableFinishedDialog(context: Context) : AlertDialog(context) {
    val nameText: TextView by bindView(R.id.speakable_finished_name)

    val scoreText: TextView by bindView(R.id.speakable_finished_score)

    val cancelButton: Button by bindView(R.id.speakable_finished_cancel_button)

    val nextButton: Button by bindView(R.id.speakable_finished_next_button)

    val promptText: TextView by bindView(R.id.speakable_finished_prompt)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.speakable_finished)
        // The dialog can't be dismissed by back or outside taps; only its buttons, or the caller's
        // action, move on.
        setCancelable(false)
    }

    fun showResult(speakableRecord: RecordingResult, courseware: Courseware, action: (() -> Unit)?) {
        // show() is called first so that onCreate sets the content view before the bound views are
        // looked up.
        show()

        nameText.setText(courseware.name)
        val standard = courseware.standard
        // The pair's first value becomes the text prefix and its second is formatted as the score.
        val pair = ScoreFormatter.accuracyLabel(speakableRecord.accuracy, standard)

        val builder = ScoreFormatter.formatValue(standard, pair.second)
        // The span covers the whole formatted score, shown at twice the size of the prefix.
        builder.setSpan(RelativeSizeSpan(2f), 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        scoreText.setText(SpannableStringBuilder("${pair.first} ").append(builder))

        cancelButton.setOnClickListener { dismiss() }

        // With no action, both next and prompt are hidden and only close remains; otherwise next
        // runs the action without dismissing this dialog itself.
        if (action == null) {
            nextButton.visibility = View.GONE
            promptText.visibility = View.GONE
        } else {
            nextButton.setOnClickListener { action() }
        }
    }
}
