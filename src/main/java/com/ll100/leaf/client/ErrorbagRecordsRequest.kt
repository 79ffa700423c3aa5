/*
 * Lists a textbook's error-record answers by GET, narrowed by optional filters. Each setter adds
 * its query parameter only when it carries a value, so an unfiltered request with offset 0 sends
 * none of them.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class ErrorbagRecordsRequest : ListApiRequest<Answer>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ErrorbagRecordsRequest {
        endpoint = ("/v2/errorbag{/schoolbook}/records")
        return this
    }

    fun setOffset(offset: Int): ErrorbagRecordsRequest {
        // An offset of 0 adds no parameter, while any other value, including a negative one, is
        // sent as is.
        if (offset != 0) {
            addQueryInt("offset", offset)
        }
        return this
    }
    fun setCoursewareIds(coursewareIds: List<Long>): ErrorbagRecordsRequest {
        // An empty list adds nothing; otherwise the ids are comma-joined into one value, so [3, 7]
        // gives courseware_ids=3,7. The unit and category filters follow the same rule.
        if (!coursewareIds.isEmpty()) {
            addQueryParam("courseware_ids", coursewareIds.joinToString(","))
        }
        return this
    }

    fun setUnitIds(unitIds: List<Long>): ErrorbagRecordsRequest {
        if (!unitIds.isEmpty()) {
            addQueryParam("unit_ids", unitIds.joinToString(","))
        }
        return this
    }

    fun setQuestionCategoryIds(categoryIds: List<Long>): ErrorbagRecordsRequest {
        if (!categoryIds.isEmpty()) {
            addQueryParam("question_category_ids", categoryIds.joinToString(","))
        }
        return this
    }


    fun setSchoolbook(schoolbook: Textbook): ErrorbagRecordsRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
