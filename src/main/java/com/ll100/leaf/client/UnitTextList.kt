/*
 * Builds an authorized request listing the unit texts of one schoolbook as Courseware items.
 * withUnitModules can add chosen unit modules to the request.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2

import okhttp3.Request

class UnitTextList : ListApiRequest<Courseware>(), AuthorizedRequest {
    fun buildMultipartBuilder(): UnitTextList {
        endpoint = "/v2/schoolbooks/{schoolbook}/unit_texts"

        return this
    }

    fun withSchoolbook(schoolbook: Textbook): UnitTextList {
        interpolations["schoolbook"] = schoolbook.id

        return this
    }

    fun withUnitModules(unitModules: List<Textbook2>): UnitTextList {
        // Each module adds its own unit_module_id field, so the key repeats once per module, and
        // an empty list adds none.
        for (unitModule in unitModules) {
            addFormLong("unit_module_id", unitModule.id)
        }

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is set, so OkHttp's default GET applies.
        return buildRequestBuilder(baseUrl)
            .build()
    }
}
