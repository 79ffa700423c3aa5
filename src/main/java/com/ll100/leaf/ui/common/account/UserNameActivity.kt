/*
 * Edits the account's display name. onSessionReady fills the field with the current displayName
 * and adds a save menu button. saveName sends the text through AccountProfileUpdate, and on
 * success saveSucceeded calls finishSave, which dismisses the progress dialog, stores the account
 * and goes back; on failure alertError runs.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountProfileUpdate
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@Version(R.layout.activity_user_name)
class UserNameActivity : AccountActivity() {
  val changeNameEditText: EditText by bindView(R.id.user_change_name_et)

  companion object {
    @JvmStatic
    fun saveSucceeded(activity: UserNameActivity, account: Account) {
      activity.finishSave(account)
    }
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    val account = account
    setToolbarTitle("修改姓名")

    setMenuButton("保存", View.OnClickListener {
      saveName()
    })

    changeNameEditText.setText(account.displayName)
  }

  fun saveName() {
    showProgress("正在保存")
    // The text is sent exactly as entered, and an empty name is not checked here.
    executeRequest(AccountProfileUpdate().apply { buildMultipartBuilder().expandEndpoint(changeNameEditText.text.toString()) })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { account -> saveSucceeded(this, account) }, Consumer<Throwable> { throwable -> alertError(throwable) })
  }

  private fun finishSave(account: Account) {
    dismissDialog()
    this@UserNameActivity.userStore.updateAccount(account)
    // The response is already observed on the main thread, so runOnUiThread runs onBackPressed at
    // once.
    this@UserNameActivity.runOnUiThread { onBackPressed() }

  }
}
