/*
 * Makes a placeholder character clickable to start or stop speaking a question's accessibility
 * text through the presenter's feedback dialog. The text view's tag records whether speech is
 * active. While speech runs, the icon at the placeholder switches between the audio and
 * accessibility drawables: the image span in the shared builder is replaced and the text is
 * reassigned.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.widget.DrawableImageSpan
import io.reactivex.disposables.CompositeDisposable

class SpeakableSpan(private val start: Int,
                    private val textView: HighlightTextView,
                    private val builder: SpannableStringBuilder,
                    props: QuestionProps,
                    private val env: Context) : ClickableSpan() {

  // Tag value marking the text view as currently speaking
  private val playingTag = 100

  private val disposables = CompositeDisposable()

  private val audio: Question = props.question

  /**
   * Construction throws when the props carry no presenter.
   */
  val presenter: TestableState = props.presenter!!

  init {
    // Whenever the feedback dialog starts, the presenter's player is stopped first.
    presenter.feedbackDialog.setOnStartCallback {
      presenter.player.stop()
    }
  }

  override fun updateDrawState(textPaint: TextPaint) {
    super.updateDrawState(textPaint)
    // Draws the span in the link colour without the default link underline.
    textPaint.color = textPaint.linkColor
    textPaint.isUnderlineText = false
  }

  override fun onClick(widget: View) {
    if (widget.tag == playingTag) {
      textView.tag = 0
      presenter.feedbackDialog.stopSpeaking()
    } else {
      textView.tag = playingTag
      speak()
    }
  }

  fun speak() {
    // Throws when the question has no accessibility content.
    presenter.feedbackDialog.speak(audio.id.toString(), audio.contentAccessibility!!)
        .subscribe({
          setAudioIcon()
        }, {
          setAccessibilityIcon()
        }, {
          setAccessibilityIcon()
        })
        .addTo(disposables)
  }

  private fun setAccessibilityIcon() {
    textView.tag = 0
    val drawable = ContextCompat.getDrawable(env, R.drawable.ic_accessibility)!!
    val tintDrawable = InputSpanBuilder.tintDrawable(drawable, env)
    tintDrawable.setBounds(0, 0, tintDrawable.intrinsicWidth, tintDrawable.intrinsicHeight)
    val speakableSpan = DrawableImageSpan(tintDrawable)
    // Replaces the icon over the one-character range at start; setting the text again redraws the
    // view.
    builder.setSpan(speakableSpan, start, start + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    textView.text = builder
  }

  private fun setAudioIcon() {
    textView.tag = playingTag
    val drawable = ContextCompat.getDrawable(env, R.drawable.ic_audio_reading)!!
    val tintDrawable = InputSpanBuilder.tintDrawable(drawable, env)
    tintDrawable.setBounds(0, 0, tintDrawable.intrinsicWidth, tintDrawable.intrinsicHeight)
    val speakableSpan = DrawableImageSpan(tintDrawable)
    builder.setSpan(speakableSpan, start, start + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    textView.text = builder
  }
}
