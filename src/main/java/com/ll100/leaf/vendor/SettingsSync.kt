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
      settings.theme = "teacher"
    } else {
      settings.theme = null
    }
  }

  override fun onLogout() {
  }

  override fun onAccountChange(newAccount: Account, oldAccount: Account?) {
  }
}
