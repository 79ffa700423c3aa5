/*
 * Reads and writes enum constants as JSON strings for Gson. Reading tries three steps in order:
 * the explicit string-to-constant map, then the fallback, then Gson's default enum parsing.
 */
package com.ll100.leaf.common

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GsonEnumAdapter<E: Enum<E>>(fallback: Deserializer<E>? = null, private val gsonEnumMap: HashMap<String, E> = HashMap()) : JsonDeserializer<E>, JsonSerializer<E> {
  private val fallback: Deserializer<E>? = fallback

  override fun serialize(e: E?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    // Writes toString(), which for an enum without an override is its name; a null value writes
    // the text null.
    return JsonPrimitive(e.toString())
  }

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): E? {
    // An empty map skips the lookup, and a string with no entry in the map falls through to the
    // fallback step.
    if (gsonEnumMap.isNotEmpty()) {
      val enum = gsonEnumMap[json.asString]
      if (enum != null) {
        return enum
      }
    }
    if (fallback != null) {
      // Unknown values resolve to the fallback constant itself
      return fallback.deserialize(json.asString) ?: fallback.deserialize(fallback.toString())
    }
    // Reached only when the map has no match and there is no fallback. The string is parsed with a
    // plain Gson instance, so none of JsonUtil's adapters or naming policy apply.
    return Gson().fromJson(json.asString, typeOfT)
  }

}
