/*
 * Gives implementers a default bindAccount that only acts on an account whose password was never
 * changed: it asks through a confirm dialog whether to change it, and calls setReminded once the
 * user answers.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import java.util.concurrent.CancellationException

interface PasswordChangeReminder {
    fun setReminded(reminded: Boolean)

    // Suggests changing the password when the initial one was never changed
    fun bindAccount(activity: AccountActivity, account: Account): Unit {
        if (account.lastPasswordChangedAt != null) {
            return
        }

        activity.confirmDialog("安全风险", "您还没有修改过初始密码，建议您立刻修改密码保证账户的安全性。", "修改", "忽略")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setReminded(true)
                    activity.startActivity(activity.intentFor<UserPasswordActivity>())
                }, { e ->
                    if (e is CancellationException) {
                        setReminded(true)
                    }
                })
    }
}
