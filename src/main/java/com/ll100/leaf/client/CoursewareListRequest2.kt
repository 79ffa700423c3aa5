/*
 * Lists a class's textbooks (Course2) with a GET, narrowed by optional schoolbook, category and
 * unit query values that the with-methods add after buildMultipartBuilder sets the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import okhttp3.Request

class CoursewareListRequest2 : ListApiRequest<Course2>(), AuthorizedRequest {
    fun buildMultipartBuilder(): CoursewareListRequest2 {
        endpoint = "/v2/teachers/{clazz}/textbooks"
        return this
    }

    fun withClazz(clazz: Grade2): CoursewareListRequest2 {
        // Keyed to the {clazz} placeholder.
        interpolations["clazz"] = clazz.id
        return this
    }

    fun withSchoolbook(schoolbook: Textbook): CoursewareListRequest2 {
        addQueryLong("schoolbook_id", schoolbook.id)
        return this
    }

    fun withCategory(category: String): CoursewareListRequest2 {
        addQueryParam("category", category)
        return this
    }

    fun withUnit(unit: Unit2): CoursewareListRequest2 {
        // Unlike the schoolbook filter, which takes a Textbook, this takes a Unit2 and sends its
        // id as unit_id.
        addQueryLong("unit_id", unit.id)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
