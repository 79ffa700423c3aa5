/*
 * Marks an SMS confirmation as sent with a PUT to a path keyed by the token of an AccessToken. It
 * can carry a captcha in headers and returns the reply body as raw text.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AccessToken
import okhttp3.Request
import okhttp3.Response

class SmsConfirmationSentRequest : ApiRequest<String>(), Endpoint {

    override fun parseResponse(response: Response): String {
        return parseText(response)
    }

    fun buildMultipartBuilder(): SmsConfirmationSentRequest {
        endpoint = "/v2/sms_confirmations/{token}/sent"
        return this
    }

    fun withSmsConfirmation(smsConfirmation: AccessToken): SmsConfirmationSentRequest {
        interpolations["token"] = smsConfirmation.token
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }

    fun withCaptcha(key: String?, value: String?): SmsConfirmationSentRequest {

        // A null or empty key skips both headers, even if a value was given. A null value with a
        // key present becomes an empty Captcha-Value header.
        if (key.isNullOrEmpty())
            return this

        setHeader("Captcha-Key", key)
        setHeader("Captcha-Value", value ?: "")

        return this
    }


    protected fun parseText(response: Response): String {
        return readBody(response)
    }
}
