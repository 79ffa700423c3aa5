/*
 * Builds an authorized POST that creates a WeChat Pay payment for one order and parses the reply
 * into WechatPayParams. withSubscription puts the order number into the {order_no} placeholder.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.Order
import com.ll100.leaf.model.WechatPayParams

import okhttp3.Request
import okhttp3.Response

class WxpayPaymentCreate : ApiRequest<WechatPayParams>(), AuthorizedRequest {
    fun buildMultipartBuilder(): WxpayPaymentCreate {
        endpoint = "/v2/wxpay/orders/{order_no}/payments"

        return this
    }

    fun withSubscription(subscription: Order): WxpayPaymentCreate {
        interpolations["order_no"] = subscription.no

        return this
    }

    override fun parseResponse(response: Response): WechatPayParams {
        // The payment parameters are nested under the "data" key of the body
        val dataJson = Gson().fromJson(readBody(response), JsonObject::class.java).get("data").toString()
        // The data member is turned back into a JSON string so JsonUtil can map it onto
        // WechatPayParams, and any other top-level keys in the reply are dropped.
        return JsonUtil.fromJson<WechatPayParams>(dataJson, WechatPayParams::class.java)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
            .build()
    }
}
