/*
 * Shows settings with an about entry and a logout entry. Logout asks for confirmation, then
 * revokes the session token on the server and, whether or not the revoke succeeds, clears the
 * local login state, opens the sign-in screen unless navigation is disabled, and finishes the
 * activity stack.
 */
package com.ll100.leaf.ui.common.account

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.RevokeTokenRequest
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@Version(R.layout.activity_student_setting)
class SettingActivity : AccountActivity() {
  val aboutLayout: RelativeLayout by bindView(R.id.student_item_about)
  val exitLayout: RelativeLayout by bindView(R.id.student_item_exit)
  val aboubTextView: TextView by bindView(R.id.about_name_text)

  override fun onSessionReady(bundle: Bundle?) {
    super.onSessionReady(bundle)
    setupToolbar()
    setToolbarTitle("设置")
    // The label wraps the app name from com.tt.R in fixed text.
    aboubTextView.text = "关于" + getString(com.tt.R.string.app_name) + "客户端"

    aboutLayout.setOnClickListener({
      val intent = Intent(this, AboutActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      // An exit animation of 0 leaves this screen without one while the about screen slides in
      // from the right.
      overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
    })

    exitLayout.setOnClickListener {
      // 有一个退出确认框
      showLogoutDialog()
    }
  }

  private fun showLogoutDialog() {
    val builder = AlertDialog.Builder(this)
    builder.setMessage("确认退出?")
    // Only the positive button revokes; the negative one just closes the dialog.
    builder.setPositiveButton("是") { di, i -> revokeTokenAndLogout() }
    builder.setNegativeButton("否", DismissDialogListener)
    builder.show()
  }

  private fun revokeTokenAndLogout() {
    showProgress("正在退出")
    val request = RevokeTokenRequest().apply {
      setTokenHolder(session).buildMultipartBuilder()
    }

    // doFinally runs after success or error, so local logout never depends on the server revoke;
    // errors go to IgnoreErrorConsumer and are not shown.
    executeRequest(request).observeOn(AndroidSchedulers.mainThread()).doFinally {
      userStore.logout()
      dismissDialog()
      if (!settings.isNavigationDisabled()) {
        val intent = Intent(this, SessionActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
      // Caches are cleared after logout and navigation are requested; finishAffinity then finishes
      // this activity together with those below it in the task that share its affinity.
      userStore.clearCaches()
      finish()
      finishAffinity()
    }.subscribe(IgnoreStringConsumer, IgnoreErrorConsumer)
  }

  private object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
      dialog!!.dismiss()
    }
  }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {

    }
  }

  private object IgnoreStringConsumer : Consumer<String> {
    override fun accept(t: String) {

    }
  }
}
