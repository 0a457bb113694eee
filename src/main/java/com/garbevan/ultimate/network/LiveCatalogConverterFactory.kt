/*
 * Converts a Retrofit catalog body into a list of categories or live channels and accepts several
 * JSON shapes. responseBodyConverter picks the row adapter, the wrapper keys and the usability
 * check from the list's element type, but only for methods marked with LiveCatalogResponse.
 * catalogConverter streams the body, readCollection walks arrays, numeric-key objects and wrapper
 * keys, and readRow binds each row or returns null. Bad rows are counted and dropped. The whole
 * response fails only when every row was rejected, the shape is unknown or content follows the
 * catalog.
 */
package com.garbevan.ultimate.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/** Parses Xtream live catalogs row by row, from arrays, numeric-key objects or known wrapper keys. */
class LiveCatalogConverterFactory(private val gson: Gson) : Converter.Factory() {
    /**
     * Reads one row as a tree, so normalize can inspect or edit it before the typed adapter binds
     * it.
     */
    private val elements = gson.getAdapter(JsonElement::class.java)

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // Returning null lets Retrofit offer the type to the next converter factory.
        if (annotations.none { it is LiveCatalogResponse }) return null
        // Only a generic type with exactly one argument, such as List<Category>, matches. Raw or
        // other types yield null.
        return when ((type as? ParameterizedType)?.actualTypeArguments?.singleOrNull()) {
            Category::class.java -> catalogConverter(gson.getAdapter(Category::class.java), COMMON_WRAPPERS + setOf("categories", "live_categories")) { it.category_id.isNullOrBlank().not() && it.category_name.isNullOrBlank().not() }
            LiveChannel::class.java -> catalogConverter(
                gson.getAdapter(LiveChannel::class.java),
                COMMON_WRAPPERS + setOf("channels", "streams", "live_streams"),
                ::normalizeLiveId,
            ) { it.stream_id != null || it.name.isNullOrBlank().not() }
            else -> null
        }
    }

    private fun <T> catalogConverter(
        adapter: TypeAdapter<T>,
        wrappers: Set<String>,
        normalize: (JsonObject) -> Boolean = { true },
        isUsable: (T) -> Boolean,
    ): Converter<ResponseBody, List<T>> = Converter { body: ResponseBody ->
        body.use { source: ResponseBody ->
            val reader: JsonReader = gson.newJsonReader(source.charStream())
            val rows = mutableListOf<T>()
            // Rows skipped as non-objects, unbindable or unusable.
            var rejected = 0
            readCollection(reader, wrappers) {
                val parsed: T? = readRow(reader, adapter, normalize)
                if (parsed != null && isUsable(parsed)) {
                    rows += parsed
                } else {
                    rejected++
                }
            }
            // An empty result is accepted only when nothing was rejected. For example, [] gives an
            // empty list, but a channel list whose only row has no stream_id and a blank name
            // throws.
            if (reader.peek() == JsonToken.END_DOCUMENT && (rows.isNotEmpty() || rejected == 0)) rows
            else throw JsonSyntaxException("Resposta de catálogo de canais inválida.")
        }
    }

    /**
     * readRow is called with the reader positioned on one row value and must consume exactly that
     * value.
     */
    private fun readCollection(reader: JsonReader, wrappers: Set<String>, depth: Int = 0, readRow: () -> Unit) {
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> { reader.beginArray(); while (reader.hasNext()) readRow(); reader.endArray() }
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                var consumedContainer = !reader.hasNext()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    val nextToken = reader.peek()
                    when {
                        // Numeric keys hold rows directly.
                        name.isNotEmpty() && name.all { character -> character in '0'..'9' } -> { readRow(); consumedContainer = true }
                        // Allows three nested wrapper levels: in
                        // {"data":{"result":{"results":{"data":[]}}}} the innermost "data" is at
                        // depth 3 and is skipped, so that level throws.
                        depth < MAX_WRAPPER_DEPTH && name in wrappers && (
                            nextToken == JsonToken.BEGIN_ARRAY ||
                                nextToken == JsonToken.BEGIN_OBJECT
                            ) -> {
                            readCollection(reader, wrappers, depth + 1, readRow)
                            consumedContainer = true
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                if (!consumedContainer) throw JsonSyntaxException("Formato de catálogo de canais desconhecido.")
            }
            // A null catalog, at the top level or under a wrapper, adds no rows.
            JsonToken.NULL -> reader.nextNull()
            else -> throw JsonSyntaxException("Formato de catálogo de canais desconhecido.")
        }
    }

    private fun <T> readRow(reader: JsonReader, adapter: TypeAdapter<T>, normalize: (JsonObject) -> Boolean): T? =
        if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); null } else {
            val value = elements.read(reader).asJsonObject
            // Binding errors reject only this row instead of failing the whole response.
            if (!normalize(value)) null else try { adapter.fromJsonTree(value) } catch (e: JsonParseException) { null } catch (e: IllegalStateException) { null }
        }

    /**
     * Returns false to reject the row. A missing or null id is kept, "12" and 12 pass unchanged,
     * 12.0 is rewritten to 12, and 12.5 or "abc" is rejected.
     */
    private fun normalizeLiveId(row: JsonObject): Boolean {
        val value = row.get("stream_id") ?: return true
        if (value.isJsonNull) return true
        if (!value.isJsonPrimitive) return false
        val text = value.asString
        if (text.toIntOrNull() != null) return true
        val asDouble = text.toDoubleOrNull() ?: return false
        val asInteger = asDouble.toInt()
        // Also rejects values outside the Int range, because toInt clamps them. For example,
        // 5000000000 becomes Int.MAX_VALUE and no longer equals the original.
        if (asInteger.toDouble() != asDouble) return false
        row.addProperty("stream_id", asInteger)
        return true
    }

    private companion object {
        const val MAX_WRAPPER_DEPTH = 3
        val COMMON_WRAPPERS = setOf("data", "result", "results")
    }
}
