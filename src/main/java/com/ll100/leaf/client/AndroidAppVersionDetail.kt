/*
 * Builds a GET for the Android app versions, parsed as a list of AppVersion. It implements
 * Endpoint rather than AuthorizedRequest, unlike the other requests here.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AppVersion

import okhttp3.Request

class AndroidAppVersionDetail : ListApiRequest<AppVersion>(), Endpoint {
    fun buildMultipartBuilder(): AndroidAppVersionDetail {
        endpoint = "/v2/apps/android{/flavor}"

        return this
    }

    fun expandEndpoint(flavor: String): AndroidAppVersionDetail {
        // Fills the {/flavor} part of the endpoint template.
        interpolations["flavor"] = flavor

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
