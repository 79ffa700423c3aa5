/*
 * Fetches per-question-category statistics for one textbook's error records by GET and turns the
 * reply into a list of QuestionCategory. setSchoolbook fills the {schoolbook} placeholder in the
 * path that buildMultipartBuilder sets, and parseResponse hands off to parseCategories.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import okhttp3.Request
import okhttp3.Response

class ErrorbagCategoryStatRequest : ListApiRequest<QuestionCategory>(), AuthorizedRequest {
    override fun parseResponse(response: Response): ArrayList<QuestionCategory> {
        return this.parseCategories(response)
    }

    fun buildMultipartBuilder(): ErrorbagCategoryStatRequest {
        endpoint = ("/v2/errorbag/{schoolbook}/records/stat_by_question_categories")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): ErrorbagCategoryStatRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    protected fun parseCategories(response: Response): ArrayList<QuestionCategory> {
        val gson = Gson()
        // Only the "question_categories" member of the top-level object is kept, and it is
        // re-serialized to a JSON string for the typed parse below.
        val items = gson.fromJson(readBody(response), JsonObject::class.java).get("question_categories").toString()
        return JsonUtil.fromJson<ArrayList<QuestionCategory>>(items, CategoryListTypeToken().type)
    }

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds
     * QuestionCategory objects rather than plain maps.
     */
    class CategoryListTypeToken : TypeToken<ArrayList<QuestionCategory>>()

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
