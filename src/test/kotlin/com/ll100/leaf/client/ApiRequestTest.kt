/*
 * Feeds hand-built error responses through the response parsing of an AccountRequest builder and
 * checks the exception each status code turns into. failure returns the thrown
 * ClientRequestException and fails the test if a status parses without one.
 */
package com.ll100.leaf.client

import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiRequestTest {
    /**
     * The message expected when a server error gives no usable reason.
     */
    private val generic = "\u670d\u52a1\u5668\u9519\u8bef, \u8bf7\u7a0d\u540e\u91cd\u8bd5. \u5982\u672a\u89e3\u51b3\u8bf7\u68c0\u67e5\u5ba2\u6237\u7aef\u7248\u672c."

    private fun failure(code: Int, body: String = "", captchaKey: String? = null): ClientRequestException {
        val response = Response.Builder()
            .request(Request.Builder().url("http://localhost/v2/account").build())
            .protocol(Protocol.HTTP_1_1).code(code).message("status")
            .body(ResponseBody.create(MediaType.parse("application/json"), body))
        // The header is set only when a key is given, so only the 412 case carries it.
        captchaKey?.let { response.header("Captcha-Key", it) }
        try {
            AccountRequest().buildMultipartBuilder().parse(response.build())
        } catch (e: ClientRequestException) {
            return e
        }
        throw AssertionError("status $code parsed without error")
    }

    @Test
    fun clientErrorsMapToTheirExceptions() {
        assertEquals("\u60a8\u5fc5\u987b\u8d2d\u4e70\u4f1a\u5458\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528!", failure(402).message)
        assertEquals("\u60a8\u5f53\u524d\u6ca1\u6709\u6743\u9650\u8fdb\u884c\u6b64\u64cd\u4f5c", failure(403).message)
        assertEquals("\u8bf7\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4\u6570\u636e.", failure(409).message)
        assertEquals("\u5ba2\u6237\u7aef\u7248\u672c\u8fc7\u671f, \u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5ba2\u6237\u7aef.", failure(410).message)
        assertTrue(failure(401) is ClientUnauthorizedException)

        val captcha = failure(412, captchaKey = "k1") as ClientCaptchaRequiredException
        // The header was set as Captcha-Key but is read back under the lower-case name, so the
        // exception's headers map is keyed in lower case.
        assertEquals("k1", captcha.headers["captcha-key"])

        val invalid = failure(422, """{"error_messages": ["first", "second"]}""")
        assertTrue(invalid is ClientRequestInvalidException)
        // With several error_messages, the first one becomes the message.
        assertEquals("first", invalid.message)
    }

    @Test
    fun serverErrorsUseTheGivenReasonOrTheGenericMessage() {
        assertEquals("down for upgrade", failure(503, """{"reason": "down for upgrade"}""").message)
        // An empty object, a body that is not JSON and an empty 500 body all fall back to the
        // generic message.
        assertEquals(generic, failure(503, "{}").message)
        assertEquals(generic, failure(503, "<html>").message)
        assertEquals(generic, failure(500).message)
    }
}
