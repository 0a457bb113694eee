/*
 * Gson deserializer that turns a series JSON object into a SeriesInfoResponse. deserialize decodes
 * info and seasons, then walks the episodes node, picks a season key for each group and passes
 * each raw episode to appendEpisode. appendEpisode reads the fields and files the episode under a
 * normalized key in an insertion-ordered map. The helpers turn missing or wrong-typed nodes into
 * null or empty results instead of throwing.
 */
package com.garbevan.ultimate.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Seasons and episodes may arrive either as an object keyed by season number
 * (`{"1":[...]}`) or as an array. Both shapes are accepted and episodes are
 * regrouped by season key during parsing.
 */
class SeriesInfoResponseAdapter : JsonDeserializer<SeriesInfoResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): SeriesInfoResponse? {
        // A root that is not an object yields null for the whole response rather than an error.
        val root = json as? JsonObject ?: return null
        val info = root.get("info").decode<SeriesInfo>(context)
        val seasons = root.get("seasons").entries()
            .mapNotNull { (key, element) ->
                element.decode<SeriesSeason>(context)?.let { season ->
                    if (season.seasonNumber == null && key != null) {
                        // Only the object shape has keys, so array seasons keep their own number;
                        // a non-numeric key such as "extra" still gives null.
                        season.copy(seasonNumber = key.toIntOrNull())
                    } else {
                        season
                    }
                }
            }

        val episodesBySeason = linkedMapOf<String, MutableList<SeriesEpisode>>()
        root.get("episodes").entries().forEachIndexed { index, (seasonKey, element) ->
            // A bare episode object (not grouped by season) falls back to the only season or "1".
            val rawEpisode = element as? JsonObject
            // An element that carries its own "id" is an episode itself, not a season group.
            if (rawEpisode?.textOrNull("id") != null) {
                val implicitSeason = seasons.singleOrNull()?.seasonNumber?.toString() ?: "1"
                appendEpisode(context, episodesBySeason, rawEpisode, implicitSeason)
                return@forEachIndexed
            }

            // Array groups have no key, so position decides: the second group takes seasons[1]'s
            // number, or "2" if that is missing.
            val effectiveSeasonKey =
                seasonKey ?: seasons.getOrNull(index)?.seasonNumber?.toString() ?: (index + 1).toString()
            element.entries().forEach { (_, episodeElement) ->
                val episodeJson = episodeElement as? JsonObject ?: return@forEach
                appendEpisode(context, episodesBySeason, episodeJson, effectiveSeasonKey)
            }
        }

        return SeriesInfoResponse(
            info = info,
            seasons = seasons,
            episodes = episodesBySeason,
        )
    }

    private fun appendEpisode(
        context: JsonDeserializationContext,
        episodesBySeason: LinkedHashMap<String, MutableList<SeriesEpisode>>,
        rawEpisode: JsonObject,
        seasonKey: String,
    ) {
        // Episodes without a usable id are dropped.
        val episodeId = rawEpisode.textOrNull("id") ?: return
        val effectiveSeasonKey =
            rawEpisode.textOrNull("season")
                ?.ifBlank { null }
                ?: rawEpisode.textOrNull("season_number")?.ifBlank { null }
                ?: seasonKey
        // "01" and "1" both become "1" and share one list; non-numeric keys stay as they are.
        val normalizedSeasonKey =
            effectiveSeasonKey.toIntOrNull()?.toString() ?: effectiveSeasonKey
        val episode = SeriesEpisode(
            id = episodeId,
            episodeNum = rawEpisode.textOrNull("episode_num")?.toIntOrNull(),
            title = rawEpisode.textOrNull("title"),
            containerExtension = rawEpisode.textOrNull("container_extension"),
            info = rawEpisode.get("info").decode<SeriesEpisodeInfo>(context),
        )
        // The map keeps the order in which season keys are first seen.
        episodesBySeason.getOrPut(normalizedSeasonKey) { mutableListOf() }.add(episode)
    }

    private fun JsonObject.textOrNull(key: String): String? =
        get(key)
            ?.takeUnless { it.isJsonNull }
            ?.let { element ->
                when {
                    // Numbers come back in string form. Booleans, arrays and objects give null,
                    // and so do strings that are blank after trimming.
                    element.isJsonPrimitive && !element.asJsonPrimitive.isBoolean -> element.asString.trim()
                    else -> null
                }
            }
            ?.ifBlank { null }

    private fun JsonElement?.entries(): List<Pair<String?, JsonElement>> =
        when {
            this == null -> emptyList()
            isJsonObject -> asJsonObject.entrySet().map { (key, value) -> key to value }
            isJsonArray -> asJsonArray.map { null to it }
            else -> emptyList()
        }

    private inline fun <reified T> JsonElement?.decode(context: JsonDeserializationContext): T? {
        val objectValue = this as? JsonObject ?: return null
        // A failing nested decode gives null for that field rather than failing the whole
        // response.
        return context.runCatching { deserialize<T>(objectValue, T::class.java) }.getOrNull()
    }
}
