/*
 * Builds the POST that exchanges credentials for a Token. buildMultipartBuilder sets the path, and
 * expandEndpoint, setPassword and setLogin each add one form field. buildRequest then posts them.
 * A 401 reply gets its own error handling, and every other failure goes to the base class.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ll100.leaf.model.Token
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest : ApiRequest<Token>(), Endpoint {

  fun buildMultipartBuilder(): AccessTokenRequest {
    endpoint = "/v2/access_token"
    return this
  }

  fun expandEndpoint(authcode: String): AccessTokenRequest {
    addFormField("authcode", authcode)
    return this
  }

  fun setPassword(password: String): AccessTokenRequest {
    addFormField("password", password)
    return this
  }

  fun setLogin(login: String): AccessTokenRequest {
    addFormField("login", login)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
        .post(buildRequestBody())
        .build()
  }

  /**
   * On a 401 the body is read as JSON. An error value of invalid_grant becomes a fixed message
   * saying the username, password or code is invalid. Any other error surfaces the
   * error_description value. Both branches throw ClientRequestException instead of returning a
   * Token.
   */
  override fun handleError(response: Response): Token {

    if (401 == response.code()) {
      val errorMessage = Gson().fromJson(readBody(response), JsonObject::class.java)
      val error = errorMessage.get("error")
      if (error.asString == "invalid_grant") {
        throw ClientRequestException("用户名、密码或者授权码无效.")
      } else {
        val error_description = errorMessage.get("error_description").toString()
        throw ClientRequestException(error_description)
      }
    } else {
      return super.handleError(response)
    }
  }

}
