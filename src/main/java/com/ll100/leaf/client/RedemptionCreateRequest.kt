/*
 * Redeems a serial code with a POST. expandEndpoint adds the serial as a form field, and the reply
 * is parsed as an AccountProduct.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AccountProduct
import okhttp3.Request

class RedemptionCreateRequest: ApiRequest<AccountProduct>(), AuthorizedRequest {
  fun buildMultipartBuilder(): RedemptionCreateRequest {
    endpoint = "/v2/members/redemptions"
    return this
  }

  fun expandEndpoint(serial: String): RedemptionCreateRequest {
    addFormField("serial", serial)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }
}
