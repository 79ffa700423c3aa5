/*
 * Builds an authorized GET listing the partitions of one test paper. The paper id comes from the
 * courseware passed to withCourseware and goes into the {test_paper} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Partition

import okhttp3.Request

class TestPaperPartitionList : ListApiRequest<Partition>(), AuthorizedRequest {
    fun buildMultipartBuilder(): TestPaperPartitionList {
        endpoint = "/v2/test_papers/{test_paper}/partitions"

        return this
    }

    fun withCourseware(courseware: Courseware2): TestPaperPartitionList {
        interpolations["test_paper"] = courseware.id

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is set, so OkHttp's default GET applies.
        return buildRequestBuilder(baseUrl).build()
    }
}
