/*
 * Detects devices below Android 4.4 (KitKat) and warns them with a one-button dialog; the empty
 * consumers on the subscription discard both the dialog result and any error.
 */
package com.ll100.leaf.ui.common.other

import android.os.Build
import com.ll100.leaf.ui.common.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

object CompatibilityChecker {
  fun isOldAndroid(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
  }

  fun showCompatibilityWarning(activity: BaseActivity) {
    activity.confirmDialog(
      "兼容提示",
      "您当前系统版本为 Android ${Build.VERSION.RELEASE}，系统版本过低, 请更换手机或升级系统版本到 Android 4.4 或以上。",
      "",
      "我知道了"
    ).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer{}, Consumer{})
  }
}
