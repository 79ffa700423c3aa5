package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Group
import okhttp3.Request

/**
 * Deletes one group; both clazz and group must be set for the path to expand.
 */
class GroupDeleteRequest: ApiRequest<Group>(), AuthorizedRequest {
  fun prepare(): GroupDeleteRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/groups/{group}"
    return this
  }

  fun withClazz(clazz: Clazz): GroupDeleteRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  fun withGroup(group: Group): GroupDeleteRequest {
    this.interpolations["group"] = group.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // With no form fields added, the DELETE carries an empty form body.
    return buildRequestBuilder(baseUrl)
          .delete(buildRequestBody())
          .build()
  }

}
