/*
 * Dialog that tells a member how long their membership has left, or that it has ended, and offers
 * a way to the charge screen. Views are bound lazily, so onCreate sets the layout before it wires
 * the two buttons and fills in the remaining days.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.Days
import java.util.Date

class MemberExpiredDialog(private val context: Context, private val expiredAt: Date) : AppCompatDialog(context) {

    val cancelButton by bindView<TextView>(R.id.vip_expired_close_button)
    val chargeButton by bindView<Button>(R.id.vip_expired_button)
    val memberRemainDaysTextView by bindView<TextView>(R.id.vip_expired_remain)
    val memberRemainedTitle by bindView<TextView>(R.id.vip_expired_title)
    val remainLayout by bindView<LinearLayout>(R.id.member_expired_remain_layout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_member_expired)

        cancelButton.setOnClickListener({ v -> cancel() })
        chargeButton.setOnClickListener({ v -> gotoCharge() })

        refreshRemainDays()
    }

    fun gotoCharge() {
        context.startActivity(context.intentFor<MemberChargeTabActivity>())
        dismiss()
    }

    // Remaining days are shown counting the current day
    fun refreshRemainDays() {
        // daysBetween counts whole days and drops any part of a day, so an expiry 36 hours ahead
        // gives 1 and the dialog shows 2.
        val remain = Days.daysBetween(DateTime.now(), DateTime(expiredAt))
        var days = remain.getDays()

        if (days > 0) {
            memberRemainDaysTextView.text = (days + 1).toString()
        } else if (days == 0) {
            if (DateTime(expiredAt).isAfterNow) {
                memberRemainDaysTextView.text = (days + 1).toString()
            } else {
                memberRemainedTitle.text = "您的会员今天到期!"
                remainLayout.visibility = View.GONE
            }
        } else {
            memberRemainedTitle.text = "您的会员已过期!"
            remainLayout.visibility = View.GONE
        }
    }
}
