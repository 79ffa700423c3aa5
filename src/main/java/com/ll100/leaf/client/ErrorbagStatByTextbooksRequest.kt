/*
 * Builds a GET for error-bag statistics grouped by textbook for one schoolbook.
 * buildMultipartBuilder sets the path template and schoolbook fills its {schoolbook} placeholder,
 * both before buildRequest. The reply is an object whose textbooks member is decoded into a list
 * of Course2.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import okhttp3.Request
import okhttp3.Response

class ErrorbagStatByTextbooksRequest : ListApiRequest<Course2>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ErrorbagStatByTextbooksRequest {
        endpoint = "/v2/errorbag/{schoolbook}/records/stat_by_textbooks"
        return this
    }

    fun schoolbook(schoolbook: Textbook): ErrorbagStatByTextbooksRequest {
    interpolations["schoolbook"] = schoolbook.id
        return this
    }


    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.get()
        return requestBuilder.build()
    }

    override fun parseResponse(response: Response): ArrayList<Course2> {
        return parseTextbooks(response)
    }

    /**
     * Parses the body once into a JsonObject, re-serializes only the textbooks member, and decodes
     * that with a local TypeToken, so the inherited responseType is not used here.
     */
    protected fun parseTextbooks(response: Response): ArrayList<Course2> {
        val responseType = object : TypeToken<ArrayList<Course2>>() {}.type
        val gson = Gson()
        val element = gson.fromJson(readBody(response), JsonObject::class.java).get("textbooks").toString()
        return JsonUtil.fromJson<ArrayList<Course2>>(element, responseType)
    }
}
