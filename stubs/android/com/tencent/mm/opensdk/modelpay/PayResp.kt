// Stand-in for the WeChat OpenSDK's PayResp: WeChat's answer to a payment.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Lacks the SDK's prepayId and extData.
 */
class PayResp : BaseResp()
