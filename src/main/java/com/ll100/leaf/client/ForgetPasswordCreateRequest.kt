/*
 * Builds a POST to /v2/forget_passwords carrying the phone number as the unconfirmed_phone form
 * field, and decodes the reply as a PhoneConfirmation.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneConfirmation
import okhttp3.Request

class ForgetPasswordCreateRequest : ApiRequest<PhoneConfirmation>(), Endpoint {

    fun buildMultipartBuilder(): ForgetPasswordCreateRequest {
        endpoint = "/v2/forget_passwords"
        return this
    }

    /**
     * Returns Unit, so unlike the other setters it cannot be chained.
     */
    fun expandEndpoint(unconfirmedPhone: String) {
        addFormField("unconfirmed_phone", unconfirmedPhone)
    }



    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.post(buildRequestBody())
        return requestBuilder.build()
    }

}
