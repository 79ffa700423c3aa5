/*
 * Lists the Courseware2 items of one schoolbook with a GET, narrowed by optional query filters.
 * The schoolbook id fills the path. The list setters repeat array-style keys once per item, while
 * withTextbook, withType and withUnitText each add a single value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import okhttp3.Request

class SchoolbookCoursewaresRequest : ListApiRequest<Courseware2>(), AuthorizedRequest {

    fun buildMultipartBuilder(): SchoolbookCoursewaresRequest {
        endpoint = "/v2/schoolbooks/{schoolbook}/coursewares"
        return this
    }

    fun withSchoolbook(schoolbook: Textbook): SchoolbookCoursewaresRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    /**
     * An empty list adds no textbook_id[] keys. This setter can be combined with withTextbook,
     * which uses textbook_id without brackets.
     */
    fun withTextbooks(textbooks: List<Course2>): SchoolbookCoursewaresRequest {
        for (t in textbooks) {
            addQueryLong("textbook_id[]", t.id)
        }
        return this
    }

    /**
     * Only unit ids reach the query. Two modules with 3 and 2 units give five errorbag_unit_id[]
     * entries, and a module with no units adds none.
     */
    fun withUnitModules(unitModules: List<Textbook2>): SchoolbookCoursewaresRequest {
        for (m in unitModules) {
            for (u in m.units) {
                addQueryLong("errorbag_unit_id[]", u.id)
            }
        }
        return this
    }

    fun withTextbook(textbook: Course2): SchoolbookCoursewaresRequest {
        addQueryLong("textbook_id", textbook.id)
        return this
    }

    fun withType(type: String): SchoolbookCoursewaresRequest {
        addQueryParam("type", type)
        return this
    }

    fun withUnitText(unitText: Courseware): SchoolbookCoursewaresRequest {
        addQueryLong("unit_text_id", unitText.id)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
