// Stand-in for the WeChat OpenSDK's IWXAPI: registers the app, sends requests and hands answers to an event handler.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Lacks most SDK methods, such as isWXAppInstalled.
 */
interface IWXAPI {
    fun registerApp(appId: String): Boolean

    fun sendReq(req: BaseReq): Boolean

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
