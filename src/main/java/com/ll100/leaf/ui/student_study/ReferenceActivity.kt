/*
 * Shows a reference page on the listening screen by overriding only how that page is loaded; the
 * rest of the behaviour comes from UnitTextActivity.
 */
package com.ll100.leaf.ui.student_study

import com.ll100.leaf.client.ReferenceRequest
import io.reactivex.Observable

/**
 * Self-study reading: the reference page, its audio played as on the listening screen. Nothing is
 * recorded.
 */
class ReferenceActivity : UnitTextActivity() {
    override fun loadPage(): Observable<Triple<String?, String, Map<String, Any?>>> {
        val request = ReferenceRequest()
        request.buildMultipartBuilder().withCourseware(courseware)
        // The triple holds the media URL, the page's init name, and the arguments for that init,
        // with the whole response under "reference".
        return executeRequest(request).map { Triple(it.mediaUrl, "reference_page.init", mapOf<String, Any?>("reference" to it)) }
    }
}
