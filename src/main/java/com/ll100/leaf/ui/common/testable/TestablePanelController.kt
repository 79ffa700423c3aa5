/*
 * Lifecycle hooks that a TestableController calls for its question speakable panel. applyTheme
 * must run before panel is read, because it sets the lateinit field. Subscriptions held in
 * disposables are dropped on stop and on destroy.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.tt.R
import io.reactivex.disposables.CompositeDisposable

open class TestablePanelController {
  lateinit var panel: QuestionSpeakablePanel

  val disposables = CompositeDisposable()

  open fun applyTheme(controller: TestableController) {
    panel = controller.questionSpeakablePanel
    val value = TypedValue()
    val activity: Activity = controller.activity
    activity.theme.resolveAttribute(R.attr.colorPrimary, value, true)
    // Only the teacher theme colour swaps the evaluator progress drawable; other themes keep the
    // default.
    if (value.resourceId == com.ll100.bang_chinese.R.color.teacher_theme) {
      panel.evaluatorProgress.progressDrawable = ContextCompat.getDrawable(controller.activity, com.ll100.bang_chinese.R.drawable.teacher_repeat_text_monitor_progress)
    }
  }

  open fun onStart(controller: TestableController) {
  }

  open fun onStop(controller: TestableController) {
    // clear disposes the held subscriptions but leaves the container usable for a later start.
    disposables.clear()
  }

  open fun onDestroy(controller: TestableController) {
    disposables.clear()
  }
}
