/*
 * Deletes one group of a class. prepare sets the endpoint, and withClazz and withGroup must fill
 * both placeholders before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Grade2
import okhttp3.Request

class GroupDeleteRequest: ApiRequest<Clazz>(), AuthorizedRequest {
  fun prepare(): GroupDeleteRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/groups/{group}"
    return this
  }

  fun withClazz(clazz: Grade2): GroupDeleteRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  fun withGroup(group: Clazz): GroupDeleteRequest {
    this.interpolations["group"] = group.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // The DELETE carries buildRequestBody(), which here is an empty form since no fields are
    // added.
    return buildRequestBuilder(baseUrl)
          .delete(buildRequestBody())
          .build()
  }

}
