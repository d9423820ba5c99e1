/*
 * Holds one shared Gson, customGson, that writes every ByteArray as a Base64 string and reads such
 * strings back into bytes.
 */
package com.dorletra.helper

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

object GsonHelper {
    private class ByteArrayToBase64TypeAdapter :
        JsonSerializer<ByteArray>, JsonDeserializer<ByteArray> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
        ): ByteArray {
            // NO_WRAP decodes without expecting line breaks; text that is not valid Base64 makes
            // Base64.decode throw IllegalArgumentException.
            return Base64.decode(json.asString, Base64.NO_WRAP)
        }

        override fun serialize(
            src: ByteArray?, typeOfSrc: Type, context: JsonSerializationContext
        ): JsonElement {
            return JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP))
        }
    }

    /**
     * Without this adapter Gson writes a ByteArray as a JSON array of numbers; with it, the bytes
     * 1, 2, 3 become the string AQID, and subtypes are covered through the hierarchy registration.
     */
    val customGson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
        .create()
}
