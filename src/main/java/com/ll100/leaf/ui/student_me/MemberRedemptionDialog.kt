/*
 * Shows a title-less dialog with a redeemed product's name and exposes its button, so the caller
 * attaches the click handler itself.
 */
package com.ll100.leaf.ui.student_me

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_chinese.R
import kotterknife.bindView

class MemberRedemptionDialog(context: Context?) : Dialog(context) {
  private val memberRedemptionDialogNameText: TextView by bindView(R.id.member_redemption_dialog_name_text)

  val memberRedemptionDialogButton: Button by bindView(R.id.member_redemption_dialog_name_button)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.dialog_member_redemptions)
  }

  /**
   * Call after show(): the text view is looked up lazily in the layout that onCreate sets.
   */
  fun setProductName(productName: String) {
    memberRedemptionDialogNameText.text = productName
  }
}
