/*
 * Builds an authorized POST that creates an Alipay payment for one order, read back as a PayInfo.
 * withSubscription puts the order number into the {order_no} placeholder, and expandEndpoint adds
 * the channel as a form field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Order
import com.ll100.leaf.model.PayInfo

import okhttp3.Request

class AlipayPaymentCreate : ApiRequest<PayInfo>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AlipayPaymentCreate {
        endpoint = "/v2/alipay/orders/{order_no}/payments"

        return this
    }

    fun withSubscription(subscription: Order): AlipayPaymentCreate {
        interpolations["order_no"] = subscription.no

        return this
    }

    fun expandEndpoint(channel: String) {
        addFormField("channel", channel)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
            .build()
    }
}
