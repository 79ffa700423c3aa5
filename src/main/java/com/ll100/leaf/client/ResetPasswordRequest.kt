/*
 * Sets a new password with a PATCH to a path keyed by a reset token, sending the password and its
 * confirmation as form fields. Success is reported as the fixed string OK.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TokenHolder
import okhttp3.Request
import okhttp3.Response

class ResetPasswordRequest : ApiRequest<String>(), Endpoint {

    override fun parseResponse(response: Response): String {
        return parseOkStatus(response)
    }

    fun buildMultipartBuilder(): ResetPasswordRequest {
        endpoint = "/v2/reset_passwords/{token}"
        return this
    }

    fun withResetPassword(resetPassword: TokenHolder): ResetPasswordRequest {
        interpolations["token"] = resetPassword.token
        return this
    }

    fun withPasswordConfirmation(passwordConfirmation: String): ResetPasswordRequest {
        addFormField("password_confirmation", passwordConfirmation)
        return this
    }

    fun withPassword(password: String): ResetPasswordRequest {
        addFormField("password", password)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }

    /**
     * The body is closed without being read, which releases the response. Any response that
     * reaches this method yields OK, and a null body is skipped by the safe call.
     */
    protected fun parseOkStatus(response: Response): String {
        response.body()?.close()
        return "OK"
    }
}
