/*
 * Dialog that shows a student's name, authcode and a password from the given credential, with a
 * cancel text that dismisses it.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Credential
import com.ll100.leaf.model.StudentMembership
import kotterknife.bindView

class ResetPasswordDialog(context: Context, private val student: StudentMembership, private val password: Credential) : Dialog(context) {
    val cancelTextView: TextView by bindView(R.id.reset_password_cancel_text)
    val authCodeTextView: TextView by bindView(R.id.reset_password_auth_code)
    val nameTextView: TextView by bindView(R.id.reset_password_name)
    val passwordTextView: TextView by bindView(R.id.reset_password_pwd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //Remove window title

        setContentView(R.layout.dialog_reset_password)

        // The bound views resolve only after setContentView has run, so click wiring and text
        // filling come after it.
        RxView.clicks(cancelTextView).subscribe({
            cancel()
        })

        // A null or blank authcode is shown as a fixed placeholder rather than an empty field.
        authCodeTextView.text = if (student.authcode.isNullOrBlank()) "无" else student.authcode
        nameTextView.text = student.username
        passwordTextView.text = password.password
    }
}
