/*
 * Runs one WeChat payment in three steps. onSessionReady asks the server for the payment
 * parameters of the order in the intent. pay builds a PayReq from them and sends it through the
 * WeChat API. onResp turns WeChat's answer into a closing message. WeChat's answer comes back as a
 * new intent, which onNewIntent passes to the api created in pay, and that api then calls onResp.
 */
package com.ll100.leaf.wxapi

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.WxpayPaymentCreate
import com.ll100.leaf.model.Order
import com.ll100.leaf.model.WechatPayParams
import com.ll100.leaf.ui.common.AccountActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Pays the "subscription" order through WeChat: the server gives the order's payment parameters, WeChat
 * is asked to pay, and its answer is shown; a paid order reloads the account.
 */
class WXPayEntryActivity : AccountActivity(), IWXAPIEventHandler {
  /**
   * Null until pay runs; an intent that arrives before then is stored but not passed to WeChat.
   */
  private var api: IWXAPI? = null

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    // The order extra must be present; a missing one fails the cast.
    val subscription = intent.getSerializableExtra("subscription") as Order

    // The progress dialog stays up through the WeChat round trip until onResp dismisses it. If the
    // server request fails, the error is shown and the activity finishes.
    showProgress("正在发起支付...")
    executeRequest(WxpayPaymentCreate().buildMultipartBuilder().withSubscription(subscription))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ pay(it) }, { alertErrorThenFinish(it) })
  }

  private fun pay(params: WechatPayParams) {
    // The app id comes from the server's answer, so the API can be created and registered only
    // once the parameters are known.
    val api = WXAPIFactory.createWXAPI(this, params.appid)
    this.api = api
    api.registerApp(params.appid)
    api.handleIntent(intent, this)

    val request = PayReq()
    request.appId = params.appid
    request.partnerId = params.partnerid
    request.prepayId = params.prepayid
    request.nonceStr = params.noncestr
    request.timeStamp = params.timestamp
    // The package value is a fixed literal; every other field is copied unchanged from the
    // server's parameters.
    request.packageValue = "Sign=WXPay"
    request.sign = params.sign
    api.sendReq(request)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent comes first, so later reads of intent see WeChat's answer rather than the
    // launching intent.
    setIntent(intent)
    api?.handleIntent(intent, this)
  }

  override fun onReq(req: BaseReq) {}

  override fun onResp(resp: BaseResp) {
    dismissDialog()
    when (resp.errCode) {
      // A successful payment reloads the account and stores it with updateAccount before the
      // success message. If the reload fails, its error is shown and the activity finishes.
      BaseResp.ErrCode.ERR_OK -> executeRequest(AccountRequest().apply { buildMultipartBuilder() })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            userStore.updateAccount(it)
            showAlertThenFinish("支付成功")
          }, { alertErrorThenFinish(it) })
      // Cancel and every other code end with a message and no account reload.
      BaseResp.ErrCode.ERR_USER_CANCEL -> showAlertThenFinish("支付已取消")
      else -> showAlertThenFinish("支付失败")
    }
  }
}
