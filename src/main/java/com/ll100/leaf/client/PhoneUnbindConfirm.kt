/*
 * Builds an authorized PATCH to the same unbind_phone endpoint that PhoneUnbind posts to. It
 * carries the SMS confirmation answer as the sms_confirmation_answer form field and reads the
 * reply as an AccountToken.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AccountToken

import okhttp3.Request

class PhoneUnbindConfirm : ApiRequest<AccountToken>(), AuthorizedRequest {
    fun buildMultipartBuilder(): PhoneUnbindConfirm {
        endpoint = "/v2/account/unbind_phone"

        return this
    }

    fun expandEndpoint(smsConfirmationAnswer: String): PhoneUnbindConfirm {
        addFormField("sms_confirmation_answer", smsConfirmationAnswer)

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }
}
