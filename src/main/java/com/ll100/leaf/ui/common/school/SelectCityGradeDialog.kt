package com.ll100.leaf.ui.common.school

import android.content.Intent
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.account.SelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity

/**
 * Asks a student who has no class and lacks a city or grade to pick them.
 */
object SelectCityGradeDialog {
    fun show(activity: AccountActivity, account: Account) {
        if (account.studentExtra?.primaryClazz != null || (account.primaryCity != null && account.primaryGrade != null)) {
            return
        }
        activity.confirmDialog("完善资料", "请选择您所在的城市和年级", "去选择", "以后再说").subscribe({
            val target = if (account.primaryCity == null) SelectProvinceActivity::class.java else SelectGradeActivity::class.java
            activity.startActivity(Intent(activity, target))
        }, {})
    }
}
