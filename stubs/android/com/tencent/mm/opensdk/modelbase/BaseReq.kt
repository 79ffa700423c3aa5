// Stand-in for the WeChat OpenSDK's BaseReq: a request sent to WeChat.
package com.tencent.mm.opensdk.modelbase

/**
 * Has none of the SDK's fields or methods.
 */
abstract class BaseReq
