// Stand-in for the WeChat OpenSDK's payment API, a billing service: there is no WeChat here, so each payment request
// is answered, on the main thread, to the handler last given to handleIntent with a PayResp whose errCode is
// payErrCode, ERR_COMM (unpaid) unless a test sets another.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object WXAPIFactory {
    var payErrCode = BaseResp.ErrCode.ERR_COMM

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?): IWXAPI = object : IWXAPI {
        private var handler: IWXAPIEventHandler? = null

        override fun registerApp(appId: String) = true

        override fun sendReq(req: BaseReq): Boolean {
            if (req !is PayReq) return false
            val resp = PayResp().apply { errCode = payErrCode }
            Handler(Looper.getMainLooper()).post { handler?.onResp(resp) }
            return true
        }

        // Only keeps the handler; the SDK instead reads WeChat's answer from the intent and passes
        // it to the handler.
        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            this.handler = handler
            return false
        }
    }
}
