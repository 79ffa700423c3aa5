/*
 * Builds OkHttp requests from parts collected on the instance. A subclass sets endpoint and
 * interpolations, and queues query parameters, headers, form fields and file parts. Its
 * buildRequest then calls buildRequestBuilder for the URL and headers, and buildRequestBody for
 * any body. Nothing in this class clears the collected lists, so building twice gives the same
 * request.
 */
package com.ll100.leaf.client

import com.damnhandy.uri.template.UriTemplate
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.util.LinkedList

abstract class BaseRequest {
  /**
   * Must be assigned, as prepare does in the subclasses, before any build call; reading it unset
   * throws.
   */
  lateinit var endpoint: String
  /**
   * Values for the {name} placeholders in endpoint, keyed by placeholder name.
   */
  val interpolations: MutableMap<String, Any?> = HashMap()

  /**
   * Ordered lists that allow repeated names, and each entry becomes one parameter, header or part.
   */
  private val queryParams = LinkedList<Pair<String, String>>()
  private val headers = LinkedList<Pair<String, String>>()
  private val formParams = LinkedList<Pair<String, String>>()
  private val multipartParts = LinkedList<Pair<String, Pair<String, RequestBody>>>()

  init {
    // Every request asks for JSON unless setHeader("Accept", ...) later replaces this entry.
    headers += Pair("Accept", "application/json")
  }

  abstract fun buildRequest(baseUrl: String): Request

  protected fun buildRequestBuilder(baseUrl: String): Request.Builder {
    // Query parameters are added after template expansion, and HttpUrl percent-encodes them.
    val httpUrl = HttpUrl.parse(expandEndpoint(baseUrl))?.newBuilder()
    queryParams.forEach { (key, value) ->
      httpUrl?.addQueryParameter(key, value)
    }

    val requestBuilder = Request.Builder().url((httpUrl?.build() ?: null).toString())

    if (headers.isNotEmpty()) {
      for ((key, value) in headers) {
        requestBuilder.addHeader(key, value)
      }
    }
    return requestBuilder
  }

  // Fills in URI template placeholders and prefixes relative endpoints with the base URL.
  private fun expandEndpoint(baseUrl: String): String {
    var uri = endpoint
    // Example: endpoint "/v2/clazzes/{clazz}/notices" with interpolations["clazz"] = 7 and baseUrl
    // B gives B + "/v2/clazzes/7/notices".
    if (endpoint.contains("{")) {
      uri = UriTemplate
              .fromTemplate(endpoint)
              .set(interpolations)
              .expand()
    }

    return when {
      uri.contains("://") -> uri
      else -> baseUrl + uri
    }

  }

  private fun buildFormBody(): FormBody {
    val requestBuilder = FormBody.Builder()
    for ((key, value) in formParams) {
      requestBuilder.add(key, value)
    }
    return requestBuilder.build()
  }

  private fun buildMultipartBodyBuilder(): MultipartBody.Builder {
    val requestBuilder = MultipartBody.Builder()
    for ((key, value) in formParams) {
      requestBuilder.addFormDataPart(key, value)
    }

    for ((key, value) in multipartParts) {
      val (fileName, file) = value
      requestBuilder.addFormDataPart(key, fileName, file)
    }
    return requestBuilder
  }

  protected fun buildRequestBody(): RequestBody {
    // With any file part the body is multipart and also carries the form fields; otherwise it is a
    // URL-encoded form, which is empty when no fields were added.
    return when {
      multipartParts.isNotEmpty() -> buildMultipartBodyBuilder().build()
      else -> buildFormBody()
    }
  }

  protected fun headersToMap(headers: Headers): HashMap<String, String> {
    val map = HashMap<String, String>()
    // Lowercasing the names makes lookups case-insensitive, and a repeated header keeps only its
    // last value.
    for (name in headers.names()) {
      map[name.lowercase()] = headers[name] ?: ""
    }

    return map
  }

  protected fun addQueryParam(name: String, value: String?) {
    queryParams.add(Pair(name, value ?: ""))
  }

  protected fun addQueryInt(name: String, value: Int?) {
    addQueryParam(name, value.toString())
  }

  protected fun addQueryLong(name: String, value: Long?) {
    addQueryParam(name, value.toString())
  }

  protected fun addQueryBoolean(name: String, value: Boolean?) {
    // Value must be non-null; true is sent as "1" and false as "0".
    if (value!!) addQueryParam(name, "1")
    else addQueryParam(name, "0")
  }

  fun setHeader(name: String, value: String?) {
    // Replaces the first header with exactly this case-sensitive name, or appends one when there
    // is none.
    val index = headers.indexOfFirst { it.first == name }
    if (index != -1) {
      headers[index] = Pair(name, value ?: "")
    } else {
      headers.add(Pair(name, value ?: ""))
    }
  }

  fun addFilePart(type: String, value: Pair<String, RequestBody>) {
    multipartParts.add(Pair(type, value))
  }

  fun addFormDate(name: String, date: DateTime) {
    return addFormField(name, ISODateTimeFormat.date().print(date))
  }

  fun addFormDateTime(name: String, dateTime: DateTime) {
    return addFormField(name, ISODateTimeFormat.dateTime().print(dateTime))
  }

  fun addFormInt(name: String, value: Int?) {
    addFormField(name, value.toString())
  }

  fun addFormDouble(name: String, value: Double?) {
    addFormField(name, value.toString())
  }

  fun addFormLong(name: String, value: Long?) {
    addFormField(name, value.toString())
  }

  fun addFormField(name: String, value: String?) {
    formParams += Pair(name, value ?: "")
  }

  companion object {
    val unprocessableCode = 422
  }
}
