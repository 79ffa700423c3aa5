/*
 * Builds an authorized request listing the unit modules of one schoolbook as Textbook2 items.
 * withSchoolbook puts the schoolbook id into the {schoolbook} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2

import okhttp3.Request

class SchoolbookUnitModuleList : ListApiRequest<Textbook2>(), AuthorizedRequest {
    fun buildMultipartBuilder(): SchoolbookUnitModuleList {
        endpoint = "/v2/schoolbooks/{schoolbook}/unit_modules"

        return this
    }

    fun withSchoolbook(schoolbook: Textbook): SchoolbookUnitModuleList {
        interpolations["schoolbook"] = schoolbook.id

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is set on the builder, so OkHttp's default GET applies.
        return buildRequestBuilder(baseUrl)
            .build()
    }
}
