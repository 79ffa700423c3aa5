/*
 * Decodes API responses into T. parse sends successful responses to parseResponse, which reads the
 * body and decodes it as responseType. Every other status goes to handleError, which turns the
 * code into a thrown client exception. Subclasses may replace responseType or override
 * parseResponse.
 */
package com.ll100.leaf.client

import com.google.gson.JsonParseException
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.ErrorBody
import com.ll100.leaf.model.ValidationResult
import java.lang.reflect.Type
import okhttp3.Response

abstract class ApiRequest<T> : BaseRequest() {
    /**
     * Set at construction from the concrete subclass's first type argument, e.g. Grade for
     * GradesRequest; the !! throws during construction if no parameterized superclass exists.
     */
    var responseType: Type = TypeArgumentResolver.typeArgumentOf<Any>(this, 0)!!

    /**
     * Never returns, because each branch throws. Exact codes come before the ranges, so 503 keeps
     * its own branch, 429 hits the >= 410 branch, and 404, being below 410 and unlisted, falls to
     * else.
     */
    protected open fun handleError(response: Response): T {
        val headers = headersToMap(response.headers())
        when {
            response.code() == 402 -> throw ClientRequestException("\u60a8\u5fc5\u987b\u8d2d\u4e70\u4f1a\u5458\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528!", headers)
            response.code() == 412 -> throw ClientCaptchaRequiredException("\u9a8c\u8bc1\u7801\u8f93\u5165\u6709\u8bef", headers)
            response.code() == 403 -> throw ClientRequestException("\u60a8\u5f53\u524d\u6ca1\u6709\u6743\u9650\u8fdb\u884c\u6b64\u64cd\u4f5c", headers)
            // Checked before the >= 410 range, so it wins if the constant lies in that range; the
            // decoded validation result is carried in the exception.
            response.code() == BaseRequest.unprocessableCode -> {
                val result = JsonUtil.fromJson<ValidationResult>(response.body()!!.string(), ValidationResult::class.java)
                val headers = headersToMap(response.headers())
                throw ClientRequestInvalidException(result, headers)
            }

            response.code() == 503 -> {
                try {
                    val errorBody = JsonUtil.fromJson<ErrorBody>(response.body()?.string() ?: "", ErrorBody::class.java)
                    // This exception is not a JsonParseException, so it escapes the catch; only an
                    // unparsable body falls back to the fixed message.
                    throw ClientRequestException(errorBody.reason ?: "\u670d\u52a1\u5668\u9519\u8bef, \u8bf7\u7a0d\u540e\u91cd\u8bd5. \u5982\u672a\u89e3\u51b3\u8bf7\u68c0\u67e5\u5ba2\u6237\u7aef\u7248\u672c.")
                } catch (e: JsonParseException) {
                    throw ClientRequestException("\u670d\u52a1\u5668\u9519\u8bef, \u8bf7\u7a0d\u540e\u91cd\u8bd5. \u5982\u672a\u89e3\u51b3\u8bf7\u68c0\u67e5\u5ba2\u6237\u7aef\u7248\u672c.")
                }
            }

            response.code() >= 500 -> throw ClientRequestException("\u670d\u52a1\u5668\u9519\u8bef, \u8bf7\u7a0d\u540e\u91cd\u8bd5. \u5982\u672a\u89e3\u51b3\u8bf7\u68c0\u67e5\u5ba2\u6237\u7aef\u7248\u672c.")
            response.code() >= 410 -> throw ClientRequestException("\u5ba2\u6237\u7aef\u7248\u672c\u8fc7\u671f, \u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5ba2\u6237\u7aef.")
            response.code() == 409 -> throw ClientRequestException("\u8bf7\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4\u6570\u636e.")
            response.code() == 401 -> throw ClientUnauthorizedException("\u5ba2\u6237\u7aef\u8ba4\u8bc1\u5931\u8d25, \u8bf7\u91cd\u65b0\u767b\u9646.")
            else -> throw ClientRequestException("\u63a5\u6536\u6570\u636e\u5931\u8d25, \u8bf7\u7a0d\u540e\u91cd\u8bd5. \u5982\u672a\u89e3\u51b3\u8bf7\u68c0\u67e5\u5ba2\u6237\u7aef\u7248\u672c.")
        }
    }

    open protected fun parseResponse(response: Response): T {
        return JsonUtil.fromJson<T>(readBody(response), responseType)
    }

    fun parse(response: Response): T {
        if (response.isSuccessful()) {
            return parseResponse(response)
        } else {
            return handleError(response)
        }
    }

    /**
     * Reads the whole body as a string, or an empty string when there is no body, and closes the
     * body afterwards even if reading throws.
     */
    fun readBody(response: Response): String {
        try {
            return response.body()?.string() ?: ""
        } finally {
            response.body()?.close()
        }
    }
}
