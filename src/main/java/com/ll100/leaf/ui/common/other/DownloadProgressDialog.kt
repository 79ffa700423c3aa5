/*
 * Untitled dialog wrapping a numeric progress bar for download percentages.
 */
package com.ll100.leaf.ui.common.other

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ll100.bang_chinese.R
import kotterknife.bindView

class DownloadProgressDialog(context: Context) : Dialog(context) {

  val numberProgressBar: NumberProgressBar? by bindView(R.id.download_progress_bar)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.dialog_progressbar)
  }


  /**
   * The bar is looked up from the layout set in onCreate, so call this only after show() has
   * created the dialog.
   */
  fun setProgress(progress: Int) {
    numberProgressBar!!.setProgress(progress)
  }
}
