/*
 * Builds an authorized PATCH to /v2/account/profile whose reply is read as an Account.
 * buildMultipartBuilder sets the endpoint. Each setter then adds one form field or file part, and
 * buildRequest sends everything added as the body. Only the builder returns this, so the setters
 * cannot be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import com.ll100.leaf.model.City
import com.ll100.leaf.model.Grade

import java.io.File

import okhttp3.MultipartBody
import okhttp3.Request

class AccountProfileUpdate : ApiRequest<Account>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AccountProfileUpdate {
        endpoint = "/v2/account/profile"

        return this
    }

    fun expandEndpoint(nickname: String) {
        addFormField("nickname", nickname)
    }

    fun uploadAvatar(avatar: File) {
        // The part is always named avatar.png whatever the file is called, and the null media type
        // leaves the part without a content type.
        addFilePart("avatar", Pair("avatar.png", MultipartBody.create(null, avatar)))
    }

    fun updateGender(gender: String) {
        addFormField("gender", gender)
    }

    fun updatePrimaryCity(city: City) {
        addFormLong("primary_city_id", city.id)
    }

    fun updatePrimaryGrade(grade: Grade) {
        addFormLong("primary_grade_id", grade.id)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }
}
