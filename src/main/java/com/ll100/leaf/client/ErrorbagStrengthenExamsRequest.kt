/*
 * Builds a POST to a schoolbook's error-bag strengthen_exams path and decodes the reply as one
 * Exam. Courseware, unit, question-category and optional heading ids are sent as query parameters.
 * The setters return this and can be chained after buildMultipartBuilder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Titled
import okhttp3.Request

class ErrorbagStrengthenExamsRequest : ApiRequest<Exam>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ErrorbagStrengthenExamsRequest {
        endpoint = "/v2/errorbag/{schoolbook}/strengthen_exams"
        return this
    }

    fun schoolbook(schoolbook: Textbook): ErrorbagStrengthenExamsRequest {
    interpolations["schoolbook"] = schoolbook.id
        return this
    }

    /**
     * Adds one courseware_ids[] parameter per id, so [3, 5] yields two entries and an empty list
     * adds none; unitIds and categoryIds work the same way under their own keys.
     */
    fun coursewareIds(coursewareIds: List<Long>): ErrorbagStrengthenExamsRequest {
        coursewareIds.forEach { addQueryParam("courseware_ids[]", it.toString()) }
        return this
    }

    fun unitIds(unitIds: List<Long>): ErrorbagStrengthenExamsRequest {
        unitIds.forEach { addQueryParam("unit_ids[]", it.toString()) }
        return this
    }

    fun categoryIds(categoryIds: List<Long>): ErrorbagStrengthenExamsRequest {
        categoryIds.forEach { addQueryParam("question_category_ids[]", it.toString()) }
        return this
    }

    /**
     * A null heading adds nothing; otherwise its id and its heading type are always sent together.
     */
    fun heading(heading: Titled?): ErrorbagStrengthenExamsRequest {
        if (heading != null) {
            addQueryParam("heading_id", heading.id.toString())
            addQueryParam("heading_type", heading.headingType())
        }
        return this
    }


    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.post(buildRequestBody())
        return requestBuilder.build()
    }

}
