/*
 * Exchanges a stored Token for a new one by POSTing a refresh_token grant to the OAuth token path.
 * Unlike most requests here, it implements neither Endpoint nor AuthorizedRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Token
import okhttp3.Request
import okhttp3.Response

class RefreshTokenRequest : ApiRequest<Token>() {

    override fun handleError(response: Response): Token {
        return parseToken(response)
    }

    fun buildMultipartBuilder(): RefreshTokenRequest {
        endpoint = "/oauth/token"
        return this
    }

    /**
     * Returns nothing, so call it on its own rather than in a chain. It sends both the access
     * token and the refresh token.
     */
    fun withToken(token: Token) {
        addFormField("grant_type", "refresh_token")
        addFormField("token", token.accessToken)
        addFormField("refresh_token", token.refreshToken)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    protected fun parseToken(response: Response): Token {
        // A 401 ends in ClientUnauthorizedException, and every other error code is left to the
        // base handler.
        if (401 == response.code()) {
            throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
        }
        return super.handleError(response)
    }
}
