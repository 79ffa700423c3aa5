/*
 * Builds a POST to /v2/members/trial with no fields added in this class, and decodes the reply as
 * an Account.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import okhttp3.Request

class MemberTrialRequest : ApiRequest<Account>(), AuthorizedRequest {

    fun buildMultipartBuilder(): MemberTrialRequest {
        endpoint = "/v2/members/trial"
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.post(buildRequestBody())
        return requestBuilder.build()
    }

}
