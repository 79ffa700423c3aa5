/*
 * Lists a schoolbook's textbooks with a GET, narrowed by categories to include or exclude.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import okhttp3.Request

class TextbookListRequest : ListApiRequest<Course2>(), AuthorizedRequest {
    fun prepare(): TextbookListRequest {
        endpoint = "/v2/schoolbooks/{schoolbook}/textbooks"
        return this
    }

    fun schoolbookId(schoolbookId: Long): TextbookListRequest {
        interpolations["schoolbook"] = schoolbookId
        return this
    }

    fun inCategory(vararg categories: String): TextbookListRequest {
        // Adds one repeated category_in[] parameter per argument, so inCategory("a", "b") adds two
        // and no arguments add none.
        categories.forEach { addQueryParam("category_in[]", it) }
        return this
    }

    fun notInCategory(vararg categories: String): TextbookListRequest {
        // The same repetition, using category_not_in[].
        categories.forEach { addQueryParam("category_not_in[]", it) }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
