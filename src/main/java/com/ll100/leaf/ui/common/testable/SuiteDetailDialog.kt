/*
 * A dialog that lists formatted records in a SummaryListView sized to its content area. onCreate
 * sets the layout that the bound views come from and makes the cancel button close the dialog.
 * showContent clears any earlier content and builds the new view only once layout has run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatDialog
import android.widget.Button
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.BaseRecord
import kotterknife.bindView

class SuiteDetailDialog(context: Context) : AppCompatDialog(context) {

  val cancelButton: Button by bindView(R.id.dialog_preview_view_cancel)
  val contentLayout: LinearLayout by bindView(R.id.dialog_preview_view_content)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_suite_detail)
    cancelButton.setOnClickListener { cancel() }
  }

  fun showContent(formattedContent: List<BaseRecord>, entryId: Long) {
    contentLayout.removeAllViews()

    // Wait for layout so the measured width is known
    contentLayout.post {
      val contentView = SummaryListView(context)

      val actualWidth = contentLayout.measuredWidth
      val textColor = ContextCompat.getColor(this.context, R.color.testable_text_color)
      // Text size 17 and the measured content width go into BaseProps together with the given
      // entryId and the default text color.
      val formattedContentViewProps = BaseProps(17F, actualWidth, entryId, textColor)
      contentView.populate(formattedContent, formattedContentViewProps)
      contentLayout.addView(contentView)
    }
  }

}
