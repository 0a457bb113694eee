/*
 * Counts playback failures of distinct content items per module and per login server, and tells
 * the caller when enough separate items fail close together to offer a switch. Each module's state
 * is a JSON string in its own preferences file. That string holds the last failure time and the
 * ids seen. recordFailure grows that state, or clears it once the threshold is reached.
 * recordSuccess clears it.
 */
package com.garbevan.ultimate

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PlaybackFailureTracker {
    private const val PREFS = "garbevan_playback_failures"
    /**
     * Ten minutes, measured from the previous failure. A longer gap discards the stored ids.
     */
    private const val FAILURE_WINDOW_MS = 10 * 60 * 1000L
    private const val FAILURE_THRESHOLD = 3

    const val MODULE_MOVIES = "movies"
    const val MODULE_SERIES = "series"
    const val MODULE_CHANNELS = "channels"

    const val EXTRA_MODULE = "garbevan_failure_module"
    const val EXTRA_CONTENT_ID = "garbevan_failure_content_id"

    data class Result(val count: Int, val shouldOfferSwitch: Boolean)

    fun recordFailure(context: Context, module: String, contentId: String): Result {
        val normalizedModule = normalizeModule(module)
        val normalizedId = contentId.trim()
        /**
         * Unknown modules and blank ids are ignored without touching stored state.
         */
        if (normalizedModule.isBlank() || normalizedId.isBlank()) return Result(0, false)

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = stateKey(context, normalizedModule)
        val now = System.currentTimeMillis()
        /**
         * Corrupt or missing JSON starts from an empty object instead of throwing.
         */
        val old = runCatching { JSONObject(prefs.getString(key, "{}").orEmpty()) }.getOrDefault(JSONObject())
        val lastFailureAt = old.optLong("lastFailureAt", 0L)
        val ids = linkedSetOf<String>()
        /**
         * The window restarts at every recorded failure, so three failures each nine minutes apart
         * still count together.
         */
        if (lastFailureAt > 0L && now - lastFailureAt <= FAILURE_WINDOW_MS) {
            val array = old.optJSONArray("contentIds") ?: JSONArray()
            for (i in 0 until array.length()) {
                val value = array.optString(i, "").trim()
                if (value.isNotBlank()) ids.add(value)
            }
        }
        /**
         * Repeating an id refreshes the timestamp but doesn't grow the set, and added is then
         * false, so a retried item alone never triggers the offer.
         */
        val added = ids.add(normalizedId)
        /**
         * Example: A and B are stored within the window and C fails. The size reaches 3, the offer
         * is made and the state is removed, so counting starts over.
         */
        val shouldOffer = added && ids.size >= FAILURE_THRESHOLD
        if (shouldOffer) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit()
                .putString(
                    key,
                    JSONObject()
                        .put("lastFailureAt", now)
                        .put("contentIds", JSONArray(ids.toList()))
                        .toString()
                )
                .apply()
        }
        return Result(ids.size, shouldOffer)
    }

    fun recordSuccess(context: Context, module: String) {
        val normalizedModule = normalizeModule(module)
        if (normalizedModule.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(stateKey(context, normalizedModule))
            .apply()
    }

    /**
     * A recognized explicit module wins. Otherwise series hints in the prefs name or the key pick
     * series, and anything else defaults to movies.
     */
    fun moduleFromIntent(explicitModule: String?, continuePrefs: String, continueKey: String?): String {
        val explicit = normalizeModule(explicitModule.orEmpty())
        if (explicit.isNotBlank()) return explicit
        if (continuePrefs.contains("series", ignoreCase = true)) return MODULE_SERIES
        if (continueKey.orEmpty().startsWith("series_", ignoreCase = true)) return MODULE_SERIES
        return MODULE_MOVIES
    }

    fun maintenanceMessage(module: String): String {
        return when (normalizeModule(module)) {
            MODULE_SERIES -> "Garbevan informa\nEpisódio em manutenção"
            MODULE_CHANNELS -> "Garbevan informa\nCanal em manutenção"
            else -> "Garbevan informa\nFilme em manutenção"
        }
    }

    /**
     * Keys are scoped by the normalized server name, e.g. server S and module "series" give
     * normalizeServerName(S) + "_series".
     */
    private fun stateKey(context: Context, module: String): String {
        val num = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
            .getString("server", "")
            .orEmpty()
        return ServerRegistry.normalizeServerName(num) + "_" + module
    }

    private fun normalizeModule(module: String): String {
        return when (module.trim().lowercase()) {
            MODULE_MOVIES -> MODULE_MOVIES
            MODULE_SERIES -> MODULE_SERIES
            MODULE_CHANNELS -> MODULE_CHANNELS
            else -> ""
        }
    }
}
