/*
 * Screen for changing the signed-in account's password. Once the session is ready, it titles the
 * toolbar and adds a save button. If the account has no phone, it first sends the user to bind
 * one, and coming back without RESULT_OK closes this screen. Saving sends all three fields in one
 * request, and only a successful save leaves the screen.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.UpdatePasswordRequest
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_user_password)
class UserPasswordActivity : AccountActivity() {
    val changePasswordCurrentEditText by bindView<EditText>(R.id.user_change_password_current_et)
    val changePasswordEditText by bindView<EditText>(R.id.user_change_password_et)
    val changePasswordConfirmationEditText by bindView<EditText>(R.id.user_change_password_confirmation_et)


    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("修改密码")

        setMenuButton("保存", object : View.OnClickListener {
            override fun onClick(v: View) {
                savePassword()
            }
        })

        bindPhoneIfMissing()
    }

    /**
     * A null phone and a blank phone both count as missing.
     */
    fun bindPhoneIfMissing() {
        if (account.phone.isNullOrBlank()) {
            startActivityForResult(intentFor<BindPhoneActivity>().setAction(bindPhoneAction), 0)
        }
    }


    // Leave the screen when binding a phone was not completed
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is checked whatever the requestCode is, so any result other than
        // RESULT_OK from a started activity ends this screen.
        if (resultCode != Activity.RESULT_OK) {
            finish()
        }
    }


    fun savePassword() {
        // The fields are not compared here; the typed text, empty strings included, goes into the
        // request form as it is.
        val currentPassword = changePasswordCurrentEditText.text.toString()
        val password = changePasswordEditText.text.toString()
        val passwordConfirmation = changePasswordConfirmationEditText.text.toString()

        showProgress("正在保存")
        executeRequest(UpdatePasswordRequest().apply { form().currentPassword(currentPassword).password(password).passwordConfirmation(passwordConfirmation) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { account ->
                            exitAfterSave()
                        },
                        { error ->
                            alertError(error)
                        }
                )
    }

    companion object {

        private val needBindPhoneAction = "action_need_bind_phone"

        val bindPhoneAction: String
            get() = needBindPhoneAction
    }

    private fun exitAfterSave() {
        // The progress dialog is dismissed before going back, and onBackPressed is posted through
        // runOnUiThread.
        dismissDialog()
        runOnUiThread(object : Runnable {
            override fun run() {
                onBackPressed()
            }
        })
    }
}
