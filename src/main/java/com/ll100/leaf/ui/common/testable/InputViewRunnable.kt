/*
 * Wraps a QuestionInputLayout's submitInput call in a Runnable so it can be posted for later
 * execution.
 */
package com.ll100.leaf.ui.common.testable

internal class InputViewRunnable(private var inputLayout: QuestionInputLayout) : Runnable {
  override fun run() {
    inputLayout.submitInput();
  }
}
