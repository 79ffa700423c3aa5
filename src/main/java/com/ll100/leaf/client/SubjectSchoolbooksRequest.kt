/*
 * Lists the Textbook schoolbooks of one subject with a GET, filtered by optional query values for
 * class, grade code, semester code, editions and a refresh flag. Only the subject id goes into the
 * path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SubjectSchoolbooksRequest : ListApiRequest<Textbook>(), AuthorizedRequest {

    fun buildMultipartBuilder(): SubjectSchoolbooksRequest {
        endpoint = "/v2/subjects/{subject}/schoolbooks"
        return this
    }

    fun withSubject(subject: Subject2): SubjectSchoolbooksRequest {
        interpolations["subject"] = subject.id
        return this
    }

    /**
     * A null class leaves clazz_id out, so this filter is optional.
     */
    fun withClazz(clazz: Grade2?): SubjectSchoolbooksRequest {
        if (clazz != null) {
            addQueryLong("clazz_id", clazz.id)
        }
        return this
    }

    fun withGradeCodeEq(gradeCodeEq: String): SubjectSchoolbooksRequest {
        addQueryParam("grade_code_eq", gradeCodeEq)
        return this
    }

    fun withSemesterCodeEq(semesterCodeEq: String): SubjectSchoolbooksRequest {
        addQueryParam("semester_code_eq", semesterCodeEq)
        return this
    }

    fun withEditions(editions: List<Edition>): SubjectSchoolbooksRequest {
        // Edition ids are joined into one comma-separated value, so ids 3 and 5 give
        // edition_id_in=3,5. An empty list still adds the key, with an empty value.
        addQueryParam("edition_id_in", editions.joinToString(",") { it.id.toString() })
        return this
    }

    fun withRefresh(refresh: Boolean): SubjectSchoolbooksRequest {
        addQueryBoolean("refresh", refresh)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
