/*
 * An access and refresh token pair that formats the Bearer authorization header.
 */
package com.ll100.leaf.model

import java.io.Serializable

class Token : Serializable {
    var accessToken: String? = null
    var refreshToken: String? = null

    fun httpAuthorizationHeader(): String {
        return "Bearer $accessToken"
    }
}
