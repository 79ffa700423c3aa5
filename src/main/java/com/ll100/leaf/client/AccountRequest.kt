/*
 * Fetches the signed-in Account from a fixed path with no placeholders or parameters, so only the
 * endpoint needs setting.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import okhttp3.Request

class AccountRequest : ApiRequest<Account>(), AuthorizedRequest {

    fun buildMultipartBuilder(): AccountRequest {
        endpoint = "/v2/account"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }
}
