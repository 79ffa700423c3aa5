/*
 * Checks how request builders become OkHttp requests against a base URL. It covers endpoint
 * templates filled from model ids, query parameters, the Accept header and absolute endpoints. It
 * also covers the switch from a form body to a multipart body once a file is attached.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.FormBody
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.math.BigDecimal

class BaseRequestTest {
    private val baseUrl = "http://api.test"

    @Test
    fun endpointTemplateIsExpandedAgainstTheBaseUrl() {
        val paper = Paper().apply { id = 5 }
        val homework = TextbookCourseware().apply { courseware = paper }
        val detail = TestPaperDetail().buildMultipartBuilder().withHomework(homework).withPartition(homework)
        // Without a partition id, the path ends at the paper id and with_hidden=1 is added as a
        // query.
        assertEquals("http://api.test/v2/test_papers/5?with_hidden=1", detail.buildRequest(baseUrl).url().toString())
        homework.partitionId = 7
        // Setting partitionId to 7 appends it as one more path segment; only the path is compared.
        assertEquals("/v2/test_papers/5/7", TestPaperDetail().buildMultipartBuilder().withHomework(homework).withPartition(homework).buildRequest(baseUrl).url().encodedPath())

        val records = ErrorbagRecordsRequest().buildMultipartBuilder().setSchoolbook(Textbook().apply { id = 9 }).setUnitIds(listOf(1, 2))
        val request = records.buildRequest(baseUrl)
        // The unit ids 1 and 2 are joined with a comma, which the URL encodes as %2C.
        assertEquals("http://api.test/v2/errorbag/9/records?unit_ids=1%2C2", request.url().toString())
        assertEquals("application/json", request.header("Accept"))

        val absolute = GradesRequest().buildMultipartBuilder()
        absolute.endpoint = "https://cdn.test/grades.json"
        // An endpoint that is already an absolute URL is used as is, and the base URL is ignored.
        assertEquals("https://cdn.test/grades.json", absolute.buildRequest(baseUrl).url().toString())
    }

    @Test
    fun fieldsGoInAFormBodyUntilAFileIsAttached() {
        val login = AccessTokenRequest().buildMultipartBuilder().setLogin("kate").setPassword("secret").buildRequest(baseUrl)
        val form = login.body() as FormBody
        assertEquals("POST", login.method())
        // Form fields keep the order in which they were set.
        assertEquals(listOf("login" to "kate", "password" to "secret"), (0 until form.size()).map { form.name(it) to form.value(it) })

        val audio = File.createTempFile("answer", ".m4a")
        audio.deleteOnExit()
        val answer = QuestionAnswer().apply { questionInputId = 3; answerText = "yes"; answerAudioUrl = audio.path; answerMatchRate = BigDecimal("0.5") }
        val sheet = AnswerSheetRequest().buildMultipartBuilder().withCourseware(Paper().apply { id = 4 })
        sheet.addAnswerInputs(listOf(answer))
        val parts = (sheet.buildRequest(baseUrl).body() as MultipartBody).parts()
        // Each answer field is named after its input id, i_3 for input 3. The audio part comes
        // last, with a filename made from that name and the recording's extension.
        assertEquals(
            listOf("form-data; name=\"i_3[answer_text]\"", "form-data; name=\"i_3[answer_match_rate]\"", "form-data; name=\"i_3[answer_audio]\"; filename=\"i_3.m4a\""),
            parts.map { it.headers()!!.get("Content-Disposition") })
    }
}
