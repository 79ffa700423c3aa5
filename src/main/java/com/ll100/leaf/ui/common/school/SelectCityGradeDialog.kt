/*
 * Builds and shows the dialog on each call; confirming opens a picker screen, and the negative
 * button only closes the dialog.
 */
package com.ll100.leaf.ui.common.school

import android.app.AlertDialog
import android.content.Intent
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.account.SelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity

/**
 * Asks a student who has no class and lacks a city or grade to pick them. The dialog is shown on
 * its own, so the progress dialogs of the main screen's tabs don't replace it.
 */
object SelectCityGradeDialog {
    fun show(activity: AccountActivity, account: Account) {
        // Skips when the student has a primary class, or when city and grade are both set; a
        // student with a class but no city is not asked.
        if (account.studentExtra?.primaryClazz != null || (account.primaryCity != null && account.primaryGrade != null)) {
            return
        }
        AlertDialog.Builder(activity)
                .setTitle("完善资料")
                .setMessage("请选择您所在的城市和年级")
                .setPositiveButton("去选择") { _, _ ->
                    val target = if (account.primaryCity == null) SelectProvinceActivity::class.java else SelectGradeActivity::class.java
                    activity.startActivity(Intent(activity, target))
                }
                .setNegativeButton("以后再说", null)
                .show()
    }
}
