/*
 * Adapts JsonUtil's shared Gson setup to the storage Serializer interface for the given type.
 */
package com.ll100.leaf.common

import com.google.gson.JsonSyntaxException
import com.ll100.storage.Serializer
import java.lang.reflect.Type

open class GsonConverter<T>(private var klass: Type) : Serializer<T> {

  override fun deserialize(s: String?): T? {
    if (s == null) return null
    return try {
      JsonUtil.fromJson(s, klass)
    } catch (e: JsonSyntaxException) {
      // Malformed JSON reads as null instead of throwing, just as a null input does.
      null
    }
  }

  override fun serialize(value: T?): String {
    return JsonUtil.toJson2(value, klass)
  }
}
