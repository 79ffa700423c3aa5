// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's answer, with its error code.
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode = ErrCode.ERR_OK
    var errStr: String? = null

    /**
     * Only three of the SDK's codes.
     */
    object ErrCode {
        const val ERR_OK = 0
        const val ERR_COMM = -1
        const val ERR_USER_CANCEL = -2
    }
}
