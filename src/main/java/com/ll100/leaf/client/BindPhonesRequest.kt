/*
 * Posts an unconfirmed phone number as a form field to the bind_phones endpoint and expects a
 * PhoneVerification back. buildMultipartBuilder sets the path, and expandEndpoint adds the field
 * before buildRequest runs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification
import okhttp3.Request

class BindPhonesRequest : ApiRequest<PhoneVerification>(), AuthorizedRequest {

    fun buildMultipartBuilder(): BindPhonesRequest {
        endpoint = ("/v2/account/bind_phones")
        return this
    }


    fun expandEndpoint(unconfirmedPhone: String) {
        addFormField("unconfirmed_phone", unconfirmedPhone)

    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
