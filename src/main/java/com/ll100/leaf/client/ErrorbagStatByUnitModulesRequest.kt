/*
 * Builds a GET for error-bag statistics grouped by unit module for one schoolbook.
 * buildMultipartBuilder sets the path template and schoolbook fills its {schoolbook} placeholder
 * before buildRequest. The reply is an object whose unit_modules member becomes a list of
 * Textbook2.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import okhttp3.Request
import okhttp3.Response

class ErrorbagStatByUnitModulesRequest : ListApiRequest<Textbook2>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ErrorbagStatByUnitModulesRequest {
        endpoint = "/v2/errorbag/{schoolbook}/records/stat_by_unit_modules"
        return this
    }

    fun schoolbook(schoolbook: Textbook): ErrorbagStatByUnitModulesRequest {
    interpolations["schoolbook"] = schoolbook.id
        return this
    }


    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.get()
        return requestBuilder.build()
    }

    override fun parseResponse(response: Response): ArrayList<Textbook2> {
        return parseUnitModules(response)
    }

    /**
     * Parses the body into a JsonObject, re-serializes only the unit_modules member, and decodes
     * it with a local TypeToken instead of the inherited responseType.
     */
    protected fun parseUnitModules(response: Response): ArrayList<Textbook2> {
        val gson = Gson()
        val element = gson.fromJson(readBody(response), JsonObject::class.java).get("unit_modules").toString()
        val responseType = object : TypeToken<ArrayList<Textbook2>>() {}.type
        return JsonUtil.fromJson<ArrayList<Textbook2>>(element, responseType)
    }
}
