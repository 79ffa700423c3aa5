/*
 * Posts an unconfirmed phone number to the registration path and reads a PhoneVerification. The
 * skip_deliver=1 query is written into the endpoint string itself rather than added through
 * addQueryParam.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification
import okhttp3.Request

class RegistrationPhoneRequest : ApiRequest<PhoneVerification>(), Endpoint {

    fun buildMultipartBuilder(): RegistrationPhoneRequest {
        endpoint = "/v2/registration?skip_deliver=1"
        return this
    }

    fun withUnconfirmedPhone(phone: String): RegistrationPhoneRequest {
        addFormField("unconfirmed_phone", phone)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
