/*
 * Converts java.util.Date to and from JSON strings for Gson using Joda-Time's ISO 8601 formats.
 */
package com.ll100.leaf.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type
import java.util.Date

class DateAdapter : JsonDeserializer<Date>, JsonSerializer<Date> {
  override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    val fmt = ISODateTimeFormat.dateTime()
    // Prints the instant as a full ISO date-time with milliseconds and the default zone's offset.
    val dtstr = fmt.print(src.time)
    return JsonPrimitive(dtstr)
  }

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
    return try {
      val fmt = ISODateTimeFormat.dateTime()
      val dt = fmt.parseDateTime(json.asString)
      dt.toDate()
    } catch (e: IllegalArgumentException) {
      // A string that fails the full date-time format is retried as a date-only value and read as
      // midnight in the default zone; if that also fails, the exception propagates to Gson.
      val fmt = ISODateTimeFormat.date()
      val dt = fmt.parseDateTime(json.asString)
      dt.toDate()
    }
  }
}
