/*
 * Provides a Gson adapter that reads and writes BigDecimal values as text, keeping full precision
 * instead of passing through a double.
 */
package com.ll100.leaf.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.math.BigDecimal

class BigDecimalAdapter : JsonDeserializer<BigDecimal>, JsonSerializer<BigDecimal> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) = parseBigDecimal(json, typeOfT, context)
    override fun serialize(src: BigDecimal, typeOfSrc: Type, context: JsonSerializationContext) = serializeBigDecimal(src, typeOfSrc, context)

    /**
     * Reads the element with asString, so both the JSON number 12.50 and the string "12.50" parse.
     * Malformed text becomes a JsonSyntaxException that carries the original text.
     */
    fun parseBigDecimal(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext) = try { BigDecimal(json.asString) } catch (e: IllegalArgumentException) { throw JsonSyntaxException(json.asString, e) }
    /**
     * Writes a JSON string, not a number, using toString, which can produce exponent form such as
     * 1E+3.
     */
    fun serializeBigDecimal(src: BigDecimal, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(src.toString())
}
