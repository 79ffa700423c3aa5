/*
 * Builds a PATCH for an existing PhoneConfirmation. forgetPassword puts that confirmation's token
 * into the {token} path placeholder, and expandEndpoint adds the sms_confirmation_answer form
 * field. The reply decodes as a PhoneConfirmation.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneConfirmation
import okhttp3.Request

class ForgetPasswordUpdateRequest : ApiRequest<PhoneConfirmation>(), Endpoint {

    fun buildMultipartBuilder(): ForgetPasswordUpdateRequest {
        endpoint = "/v2/forget_passwords/{token}"
        return this
    }

    fun forgetPassword(forgetPassword: PhoneConfirmation): ForgetPasswordUpdateRequest {
    interpolations["token"] = forgetPassword.token
        return this
    }

    fun expandEndpoint(smsConfirmationAnswer: String): ForgetPasswordUpdateRequest {
        addFormField("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.patch(buildRequestBody())
        return requestBuilder.build()
    }

}
