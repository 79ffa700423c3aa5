/*
 * Tool screen that shows the installed version and build, toggles teacher mode and passes a
 * scan-to-login result back to its caller. Flipping the check box clears cached user data,
 * refreshes the session, saves the mode and ends the process one second later.
 */
package com.ll100.leaf.ui.common.other

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_util)
class DebugActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

  val versionTextView: TextView by bindView(R.id.util_version)
  val debugCheckBox: CheckBox by bindView(R.id.util_debug_cb)
  val scanToLoginLayout: RelativeLayout by bindView(R.id.util_scan_to_login)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (resultCode) {
      // the scan-to-login screen answers with result code 1 and the login token
      1 -> {
        val intent = Intent()
        // The token goes back under the same key and result code, so the caller gets the scanner's
        // answer as if it had started the scanner itself.
        intent.putExtra("perishableToken", data!!.getStringExtra("perishableToken"))
        setResult(1, intent)
        finish()
      }
    }

  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("工具列表")
    // Set before the listener is attached, so showing the saved mode does not trigger the restart.
    debugCheckBox.isChecked = settings.isTeacherMode
    debugCheckBox.setOnCheckedChangeListener(this)

    var text = versionTextView.text.toString()
    val packageInfo = mainApplication.loadPackageInfo()
    // Fills the literal ${VERSION} and ${BUILD} markers in the layout text, e.g. versionName 1.2.0
    // and versionCode 45.
    text = text.replace("\${VERSION}", packageInfo.versionName)
            .replace("\${BUILD}", packageInfo.versionCode.toString())
    versionTextView.text = text


    scanToLoginLayout.setOnClickListener { startActivityForResult(intentFor<ScanToLoginActivity>(), 1) }
  }


  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    userStore.clearCaches()
    session.onRefresh()
    settings.saveTeacherMode(isChecked)

    Handler().postDelayed({
      finishAffinity()
      System.exit(0)
    }, 1000)

  }

  companion object

}
