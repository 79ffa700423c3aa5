/*
 * Callbacks that AppCache fires on login, account change and logout.
 */
package com.ll100.leaf.core

import com.ll100.leaf.model.Account

interface AccountListener {
    fun onLogout()

    fun onLogin(account: Account)

    fun onAccountChanged(newAccount: Account, oldAccount: Account?)
}
