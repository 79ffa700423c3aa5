/*
 * On login, saves the "teacher" theme for teacher accounts and saves null for all others. Logout
 * and account changes leave the theme alone. setSettings must be called before the first login
 * event.
 */
package com.ll100.leaf.vendor

import com.ll100.leaf.core.AccountListener
import com.ll100.leaf.core.LeafConfig
import com.ll100.leaf.model.Account

class SettingsSync : AccountListener {
  private lateinit var settings: LeafConfig

  fun setSettings(settings: LeafConfig){
    this.settings = settings
  }

  override fun onLogin(account: Account) {
    if (account.isTeacher) {
      settings.saveTheme("teacher")
    } else {
      settings.saveTheme(null)
    }
  }

  override fun onLogout() {
  }

  override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {
  }
}
