/*
 * Revokes the current access token by POSTing it to /oauth/revoke. Afterwards it tells the
 * TokenHolder to refresh, whether or not the server accepted the revocation. setTokenHolder must
 * run before buildMultipartBuilder, because buildMultipartBuilder reads the lateinit holder.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class RevokeTokenRequest : ApiRequest<String>(), AuthorizedRequest {

  public lateinit var tokenHolder: TokenHolder

  fun setTokenHolder(tokenHolder: TokenHolder): RevokeTokenRequest {
    endpoint = "/oauth/revoke"
    this.tokenHolder = tokenHolder
    return this
  }

  fun buildMultipartBuilder() {
    addFormField("token", tokenHolder.token.accessToken)
  }

  override fun buildRequest(baseUrl: String): Request{
    var token = tokenHolder.token
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }

  /**
   * The body is closed unread, and the result is always the literal OK.
   */
  override fun parseResponse(response: Response): String {
    val body = response.body()
    body?.close()
    tokenHolder.onRefresh()
    return "OK"
  }

  override fun handleError(response: Response): String {
    tokenHolder.onRefresh()
    return "OK"
  }

}
