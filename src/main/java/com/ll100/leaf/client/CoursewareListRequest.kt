/*
 * Lists a class's coursewares with a GET, filtered by schoolbook and optionally by textbook;
 * prepare sets the endpoint, and the setters add the id and the query values.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class CoursewareListRequest : ListApiRequest<Courseware2>(), AuthorizedRequest {
    fun prepare(): CoursewareListRequest {
        endpoint = "/v2/teachers/{clazz}/coursewares"
        return this
    }

    fun setClazz(clazz: Grade2): CoursewareListRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): CoursewareListRequest {
        addQueryLong("schoolbook_id", schoolbook.id)
        return this
    }

    fun setTextbook(textbook: Course2?): CoursewareListRequest {
        // A null textbook adds no textbook_id, which leaves the list filtered by schoolbook alone
        // if that was set.
        if (textbook != null) {
            addQueryLong("textbook_id", textbook.id)
        }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
