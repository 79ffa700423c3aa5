/*
 * Creates a group in one class with a POST form body. prepare sets the endpoint, withClazz fills
 * {clazz}, and setName and setStudentshipIds add the fields before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Grade2
import okhttp3.Request

class GroupCreateRequest: ApiRequest<Clazz>(), AuthorizedRequest {
  fun prepare(): GroupCreateRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/groups"
    return this
  }

  fun withClazz(clazz: Grade2): GroupCreateRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  fun setName(name: String): GroupCreateRequest {
    this.addFormField(name = "name", value = name)
    return this
  }

  fun setStudentshipIds(studentshipIds: MutableList<Long>): GroupCreateRequest {
    // Each id becomes its own studentship_ids[] field, so an empty list sends none and repeated
    // calls append more.
    studentshipIds.forEach {
      this.addFormLong(name = "studentship_ids[]", value = it)
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .post(buildRequestBody())
          .build()
  }

}
