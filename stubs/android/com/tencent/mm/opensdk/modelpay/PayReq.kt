// Stand-in for the WeChat OpenSDK's PayReq: the signed order that WeChat is asked to pay.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Properties here, not the SDK's public fields.
 */
class PayReq : BaseReq() {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var packageValue: String? = null
    var sign: String? = null
}
