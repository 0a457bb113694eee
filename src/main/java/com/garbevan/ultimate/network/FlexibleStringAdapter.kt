package com.garbevan.ultimate.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Accepts a string, array or object wherever a string is expected; JSON null yields null.
 */
class FlexibleStringAdapter : JsonDeserializer<String> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): String? {
        if (json == null || json.isJsonNull) return null
        
        if (json.isJsonPrimitive) {
            return json.asJsonPrimitive.asString
        }
        
        if (json.isJsonArray) {
            val array = json.asJsonArray
            // Try deserializing each item in the array (e.g., try first URL, then second, etc.)
            for (item in array) {
                // Recursive, so nested arrays and objects resolve too; ["", " a.jpg "] gives
                // "a.jpg". Top-level primitives come back untrimmed.
                val res = deserialize(item, typeOfT, context)?.trim()
                if (!res.isNullOrBlank() && (item.isJsonPrimitive || res != item.toString())) return res
            }
            return null
        }
        
        if (json.isJsonObject) {
            val obj = json.asJsonObject
            // Take the first non-blank value found under one of the known keys
            val keysToCheck = listOf("url", "path", "src", "image", "cover", "movie_image", "poster_path", "backdrop_path")
            // List order sets priority: "url" beats "poster_path" when both are non-blank.
            for (key in keysToCheck) {
                if (obj.has(key)) {
                    val res = deserialize(obj.get(key), typeOfT, context)?.trim()
                    if (!res.isNullOrBlank()) return res
                }
            }
        }
        
        // Nothing usable found: return the element's full JSON string as a last resort
        return json.toString()
    }
}
