/*
 * About screen that fills in the version text, makes the feedback row open an email draft, and
 * shows the debug section in teacher mode. All setup runs in onSessionReady.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.SessionActivity
import kotterknife.bindView
import org.jetbrains.anko.email

@Version(R.layout.activity_user_about)
class AboutActivity : SessionActivity(), View.OnClickListener {
    val aboutDebugLinearLayout by bindView<LinearLayout>(R.id.user_about_debug_ll)
    val aboutFeedBackRelativeLayout by bindView<RelativeLayout>(R.id.user_about_feedback_rl)
    val versionTextView by bindView<TextView>(R.id.user_about_version)

    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("关于" + getString(com.tt.R.string.app_name))
        val versionString = versionTextView.text.toString()
        val packageInfo = mainApplication.loadPackageInfo()
        val versionName = packageInfo.versionName
        // The layout text holds ${VERSION} and ${BUILD} placeholders. For example, the template
        // "v${VERSION} (${BUILD})" with versionName 2.1 and versionCode 37 becomes "v2.1 (37)".
        val finalVersionString = versionString.replace("\${VERSION}", versionName).replace("\${BUILD}", packageInfo.versionCode.toString())
        versionTextView.text = finalVersionString

        aboutFeedBackRelativeLayout.setOnClickListener(this)

        // The debug section is only ever made visible here; otherwise it keeps the visibility set
        // in the layout.
        if (settings.isTeacherMode) {
            aboutDebugLinearLayout.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.user_about_feedback_rl) {
            sendFeedback()
        }
    }

    private fun sendFeedback() {
        val email = "support@mail.example"
        val subject = "反馈"
        val text = ""
        // Anko's email returns false when no app can handle the email intent, so the toast tells
        // the user that none is installed.
        if (!this.email(email, subject, text)) {
            val toast = Toast.makeText(this, "手机没有Email程序", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

}
