/*
 * Adds a settings-driven theme and checked access to the signed-in account on top of
 * SessionActivity. Each account getter reads userStore's current value and throws
 * AccountInvalidException when it is missing or has the wrong role, so callers get a non-null
 * Account or an exception.
 */
package com.ll100.leaf.ui.common

import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.account.AccountInvalidException

/**
 * 带帐户信息的 Activity, 该类 Activity 如果存在帐户为空, 即视为程序初始化失败, 要求重新登录读取帐户
 */
abstract class AccountActivity : SessionActivity() {
    override fun configureWindow() {
        super.configureWindow()

        val themeId = settings.getThemeResId()
        // A null id means no theme override, so setTheme is skipped.
        if (themeId != null) {
            setTheme(themeId)
        }
    }

    val account: Account
        get() = userStore.account.value ?: throw AccountInvalidException("程序初始化失败, 请重新登录!")


    val studentAccount: Account
        get() {
            val account = account
            // Reading account first means a missing account throws before the role check.
            return if (account.isStudent) {
                account
            } else {
                throw AccountInvalidException("程序初始化失败, 请重新登录!")
            }
        }


    val teacherAccount: Account
        get() {
            val account = account
            return if (account.isTeacher) {
                account
            } else {
                throw AccountInvalidException("程序初始化失败, 请重新登录!")
            }
        }
}
