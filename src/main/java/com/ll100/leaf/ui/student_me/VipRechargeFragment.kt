/*
 * Lets the user pick a membership product and start paying for it. On view setup it loads the
 * product list for the school of the student's primary class, and the adapter callback tracks the
 * chosen product and shows its price. Purchase creates an order for that choice, then opens
 * WXPayEntryActivity with the order and finishes this activity; a failed order shows an error and
 * also finishes.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.MembershipListRequest
import com.ll100.leaf.client.SubscriptionCreateRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Order
import com.ll100.leaf.model.Product
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.wxapi.WXPayEntryActivity
import com.ll100.annotation.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_vip_recharge)
class VipRechargeFragment : BaseFragment() {
  lateinit var account: Account
  private var selectedMembership: Product? = null

  val disCountTextView: TextView by bindView(R.id.vip_recharge_discount_price)

  val purchaseButton: Button by bindView(R.id.vip_recharge_purchase)

  val recyclerView : RecyclerView by bindView(R.id.vip_recharge_discount_list)

  override fun onViewReady() {
    account = user

    userBaseActivity.showProgress("正在加载数据...")

    // The school id comes through safe calls, so a student without studentExtra, a primary class
    // or a school passes null to setPath.
    userBaseActivity.executeRequest(MembershipListRequest().setPath(account.studentExtra?.primaryClazz?.school?.id).buildMultipartBuilder())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ memberships ->
          showMembershipList(memberships)
        },  { throwable -> userBaseActivity.alertError(throwable) })

    purchaseButton.setOnClickListener {
      // Normally set already, because the adapter reports its first product as soon as a row is
      // bound.
      if (selectedMembership == null) {
        userBaseActivity.showProgress("请先选择购买类型")
      } else {
        userBaseActivity.showProgress("正在创建订单")
        // Re-enabled by doAfterTerminate whatever the outcome, so the button cannot start a second
        // order while one is pending.
        purchaseButton.isEnabled = false

        userBaseActivity.executeRequest(SubscriptionCreateRequest().buildMultipartBuilder().setMembership(selectedMembership!!))
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { purchaseButton.isEnabled = true  }
            .subscribe(
                { subscription ->
                  startPayEntry(subscription)
                },
                { throwable ->
                  userBaseActivity.alertErrorThenFinish(throwable)
                }
            )
      }
    }
  }

  private fun showMembershipList(memberships: ArrayList<Product>) {
    // Closes the loading progress opened in onViewReady.
    userBaseActivity.dismissDialog()

    val membershipAdapter = MembershipAdapter(memberships, userBaseActivity) { membership ->
      selectedMembership = membership
      disCountTextView.text = DisplayFormat.formatCurrency(membership.price!!)
    }

    recyclerView.layoutManager = object : LinearLayoutManager(userBaseActivity) {
      override fun canScrollVertically(): Boolean = false
    }

    recyclerView.adapter = membershipAdapter
  }

  private fun startPayEntry(subscription: Order) {
    userBaseActivity.dismissDialog()
    val baseActivity = userBaseActivity
    val pairs = arrayOf<Pair<String, Any?>>("subscription" to subscription)
    val bundle = Bundle()
    // Only non-null values go into the extras
    for (pair in pairs) {
      if (pair.second != null) {
        bundle.putAll(bundleOf(pair.first to pair.second!!))
      }
    }
    bundle.putBoolean("intentInBottomOutBottom", true)
    baseActivity.startActivity(baseActivity.intentFor<WXPayEntryActivity>().putExtras(bundle))
    // The pay screen slides in from the bottom and this activity gets no exit animation.
    baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    userBaseActivity.finish()
  }
}
