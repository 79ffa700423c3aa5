/*
 * Banner view that inflates its own layout as children. It becomes visible with one of three fixed
 * title and action texts, covering no membership, an expired one, or score details locked without
 * membership.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import kotterknife.bindView

class VipWarningView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val warningTitleTextView: TextView by bindView(R.id.vip_warning_title)
    val warningTouchTextView: TextView by bindView(R.id.vip_warning_touch)

    /**
     * Inflation must happen here, before any bound text view is read, because bindView looks the
     * views up inside this layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.vip_warning, this)
    }

    fun setWarningText(title: String, actionTitle: String) {
        this.warningTitleTextView.text = title
        this.warningTouchTextView.text = actionTitle
    }

    fun showNotPurchasedWarning() {
        visibility = View.VISIBLE
        setWarningText("您还尚未购买会员，无法使用此课件", "购买会员 >")
    }

    fun showExpiredWarning() {
        visibility = View.VISIBLE
        setWarningText("您的会员已到期, 请进行续费", "续费会员 >")
    }

    fun showScoreDetailWarning() {
        visibility = View.VISIBLE
        setWarningText("尚未购买会员，无法查看分数详情", "购买会员 >")
    }
}
