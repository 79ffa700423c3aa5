/*
 * Asks by POST for an Exam built from a textbook's error records, with optional filters by
 * courseware, unit, question category and heading. Every filter goes into the query string, not
 * the form body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Titled
import okhttp3.Request

class RedoExamsRequest : ApiRequest<Exam>(), AuthorizedRequest {

    fun buildMultipartBuilder(): RedoExamsRequest {
        endpoint = ("/v2/errorbag/{schoolbook}/redo_exams")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): RedoExamsRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun setCoursewareIds(coursewareIds: List<Long>): RedoExamsRequest {
        // Each id becomes its own repeated key, so [3, 7] gives
        // courseware_ids[]=3&courseware_ids[]=7, and an empty list adds nothing. Units and
        // categories work the same way.
        for (id in coursewareIds) {
            addQueryParam("courseware_ids[]", id.toString())
        }
        return this
    }

    fun setUnitIds(unitIds: List<Long>): RedoExamsRequest {
        for (id in unitIds) {
            addQueryParam("unit_ids[]", id.toString())
        }
        return this
    }

    fun setQuestionCategoryIds(categoryIds: List<Long>): RedoExamsRequest {
        for (id in categoryIds) {
            addQueryParam("question_category_ids[]", id.toString())
        }
        return this
    }

    fun setHeading(heading: Titled?): RedoExamsRequest {
        // A null heading adds neither key; otherwise the id and the type are always sent together.
        if (heading != null) {
            addQueryParam("heading_id", heading.id.toString())
            addQueryParam("heading_type", heading.headingType())
        }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
