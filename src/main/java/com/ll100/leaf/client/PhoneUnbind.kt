/*
 * Builds an authorized POST to /v2/account/unbind_phone, read as an AccountToken, with no
 * parameters to set.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AccountToken

import okhttp3.FormBody
import okhttp3.Request

class PhoneUnbind : ApiRequest<AccountToken>(), AuthorizedRequest {
    fun buildMultipartBuilder(): PhoneUnbind {
        endpoint = "/v2/account/unbind_phone"

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(FormBody.Builder().build())
            .build()
    }
}
