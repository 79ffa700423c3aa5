/*
 * Builds a PATCH to the bind-phone path, keyed by the verification's token, and carries the SMS
 * confirmation answer as a form field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification
import okhttp3.Request

class BindPhoneRequest : ApiRequest<PhoneVerification>(), AuthorizedRequest {
  fun buildMultipartBuilder(): BindPhoneRequest {
    endpoint = "/v2/account/bind_phones/{token}"
    return this
  }

  fun setBindPhone(bindPhone: PhoneVerification): BindPhoneRequest {
    interpolations["token"] = bindPhone.token
    return this
  }

  /**
   * Returns Unit, unlike the other setters, so call it as its own statement rather than inside a
   * chain.
   */
  fun expandEndpoint(unconfirmedPhone: String) {
    addFormField("sms_confirmation_answer", unconfirmedPhone)
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()

  }
}
