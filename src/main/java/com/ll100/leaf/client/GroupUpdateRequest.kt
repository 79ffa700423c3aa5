/*
 * Updates one group's name and members with a PATCH form body. prepare sets the endpoint,
 * withClazz and withGroup fill its two placeholders, and the setters add the fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Grade2
import okhttp3.Request

class GroupUpdateRequest: ApiRequest<Clazz>(), AuthorizedRequest {
  fun prepare(): GroupUpdateRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/groups/{group}"
    return this
  }

  fun withClazz(clazz: Grade2): GroupUpdateRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  fun withGroup(group: Clazz): GroupUpdateRequest {
    this.interpolations["group"] = group.id
    return this
  }

  fun setName(name: String): GroupUpdateRequest {
    this.addFormField(name = "name", value = name)
    return this
  }

  fun setStudentshipIds(studentshipIds: MutableList<Long>): GroupUpdateRequest {
    // One studentship_ids[] field per id; a second call appends to the first rather than replacing
    // it, as does a second setName.
    studentshipIds.forEach {
      this.addFormLong(name = "studentship_ids[]", value = it)
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .patch(buildRequestBody())
          .build()
  }

}
