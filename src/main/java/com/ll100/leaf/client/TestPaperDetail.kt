/*
 * Builds an authorized GET for one test paper, read as a Paper, and always adds with_hidden=1 to
 * the query. withHomework and withCourseware both write the test_paper key, so whichever is called
 * last supplies the id. withPartition fills the {/partition} segment from the homework's
 * partitionId.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.TextbookCourseware

import okhttp3.Request

class TestPaperDetail : ApiRequest<Paper>(), AuthorizedRequest {
    fun buildMultipartBuilder(): TestPaperDetail {
        endpoint = "/v2/test_papers/{test_paper}{/partition}"

        addQueryParam("with_hidden", "1")

        return this
    }

    fun withHomework(homework: TextbookCourseware): TestPaperDetail {
        val courseware = homework.courseware

        interpolations["test_paper"] = courseware.id

        return this
    }

    fun withCourseware(courseware: Courseware2): TestPaperDetail {
        interpolations["test_paper"] = courseware.id

        return this
    }

    fun withPartition(homework: TextbookCourseware): TestPaperDetail {
        interpolations["partition"] = homework.partitionId

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is set, so OkHttp's default GET applies.
        return buildRequestBuilder(baseUrl).build()
    }
}
