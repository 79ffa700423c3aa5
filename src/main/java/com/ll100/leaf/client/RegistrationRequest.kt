/*
 * Completes a registration with a PATCH that carries username, password, password confirmation,
 * phone and SMS answer as form fields. The reply is not parsed into a model, because parseResponse
 * hands back the raw body text.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class RegistrationRequest : ApiRequest<String>(), Endpoint {

    /**
     * Whatever readBody yields is returned unchanged to the caller.
     */
    override fun parseResponse(response: Response): String {
        return readBody(response)
    }

    fun buildMultipartBuilder(): RegistrationRequest {
        endpoint = "/v2/registration"
        return this
    }

    /**
     * Each setter adds one form field and returns this, so the setters can be chained in any
     * order.
     */
    fun withUsername(username: String): RegistrationRequest {
        addFormField("username", username)
        return this
    }

    fun withPassword(password: String): RegistrationRequest {
        addFormField("password", password)
        return this
    }

    fun withPasswordConfirmation(passwordConfirmation: String): RegistrationRequest {
        addFormField("password_confirmation", passwordConfirmation)
        return this
    }

    fun withUnconfirmedPhone(unconfirmedPhone: String): RegistrationRequest {
        addFormField("unconfirmed_phone", unconfirmedPhone)
        return this
    }

    fun withSmsConfirmationAnswer(smsConfirmationAnswer: String): RegistrationRequest {
        addFormField("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
