/*
 * Changes the account password with a PATCH that carries the current password, the new one and its
 * confirmation as form fields; the response is the account.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import okhttp3.Request

class UpdatePasswordRequest : ApiRequest<Account>(), AuthorizedRequest {
    fun form(): UpdatePasswordRequest {
        endpoint = "/v2/account/password"
        return this
    }

    fun currentPassword(currentPassword: String): UpdatePasswordRequest {
        addFormField("current_password", currentPassword)
        return this
    }

    fun password(password: String): UpdatePasswordRequest {
        addFormField("password", password)
        return this
    }

    fun passwordConfirmation(passwordConfirmation: String): UpdatePasswordRequest {
        addFormField("password_confirmation", passwordConfirmation)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // Uses PATCH rather than POST, with the same form body built from the added fields.
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }
}
