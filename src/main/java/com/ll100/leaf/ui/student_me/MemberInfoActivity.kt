/*
 * Shows when the student's membership expires and lists their subscriptions. onSessionReady
 * renders the expiry date from studentAccount at once and then requests the subscription list. A
 * successful response builds the adapter and a non-scrolling layout manager. A failed one shows an
 * error and closes the activity. An Account delivered through EventBus re-renders the expiry text.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.widget.TextView
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.SubscriptionListRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe

@Version(R.layout.activity_vip_expiration_date)
class MemberInfoActivity : AccountActivity() {
    val expirationTextView: TextView by bindView(R.id.vip_expiration_tv)
    val subscriptionsRecycle: RecyclerView by bindView(R.id.vip_achieve_list)
    /**
     * This stays null until the subscription request succeeds.
     */
    var subscriptionAdapter: SubscriptionAdapter? = null


    override fun onSessionReady(savedInstanceState: Bundle?) {
        val account = studentAccount
        setToolbarTitle("会员详情")

        renderExpiration(account)

        loadSubscriptions()
    }

    private fun loadSubscriptions() {
        val request = SubscriptionListRequest()
        request.buildMultipartBuilder().withoutPending()
        // Results are observed on the main thread because the success handler creates the layout
        // manager and sets the adapter on views.
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            subscriptionAdapter = SubscriptionAdapter(it, this)
            // With vertical scrolling disabled, the RecyclerView does not scroll its rows itself.
            subscriptionsRecycle.layoutManager = object : LinearLayoutManager(this) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            subscriptionsRecycle.adapter = subscriptionAdapter
        }, Consumer {
            // Any request error shows an alert and then finishes the activity, so the screen never
            // stays open half-loaded.
            alertErrorThenFinish(it)
        })
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        renderExpiration(account)
    }

    private fun renderExpiration(account: Account) {
        // Both studentExtra and memberExpiredOn are force-unwrapped, so an account lacking either
        // throws. Html.fromHtml turns the font tags into coloured spans, with the date highlighted
        // between grey text.
        expirationTextView.setText(Html.fromHtml("<font color=#A2A2A2>在 </font> <font color=#F49B4E>" +
                "${DisplayFormat.formatDate(account.studentExtra!!.memberExpiredOn!!, DisplayFormat.chineseDatePattern)}" +
                "</font><font color=#A2A2A2> 前, 您可以正常使用会员功能</font> <font color=#F49B4E>"))

    }
}
