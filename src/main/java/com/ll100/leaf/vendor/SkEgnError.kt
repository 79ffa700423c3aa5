/*
 * Parses the JSON result twice. The error field becomes the exception message, empty when it is
 * absent. errId defaults to 0, and hasError is true for any other value.
 */
package com.ll100.leaf.vendor

import org.json.JSONObject

/**
 * The error part of a speech-scoring answer; an answer with "errId" carries an error.
 */
class SkEgnError(result: String) : Exception(JSONObject(result).optString("error")) {
    private val errId: Int = JSONObject(result).optInt("errId", 0)

    fun hasError(): Boolean {
        return errId != 0
    }
}
