/*
 * Requests an access Token in exchange for a perishable token by POSTing to a path with one
 * placeholder. A 404 reply becomes a ClientRequestException, and other errors go on to the base
 * class.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Token
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest2 : ApiRequest<Token>(), Endpoint {

    /**
     * Error replies go through parseAccessToken, so a 404 gets its own exception before the base
     * handling runs.
     */
    override fun handleError(response: Response): Token {
        return parseAccessToken(response)
    }

    fun buildMultipartBuilder(): AccessTokenRequest2 {
        endpoint = "/v2/personations/{perishable_token}/access_token"
        return this
    }

    fun expandEndpoint(perishableToken: String): AccessTokenRequest2 {
        interpolations["perishable_token"] = perishableToken
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    protected fun parseAccessToken(response: Response): Token {
        if (404 == response.code()) {
            throw ClientRequestException("二维码无效")
        }
        return super.handleError(response)
    }
}
