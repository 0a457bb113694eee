/*
 * Looks up display metadata (title, overview, poster and backdrop URLs, release date, genre,
 * rating) for movies, series and single episodes, either by title and year or by numeric TMDB id.
 * Each entry point builds a cache key scoped by seller code and answers at once from a
 * SharedPreferences cache when a fresh entry exists; otherwise it reserves the key in the shared
 * pending set and goes to the network. Title and id lookups first POST to the panel and fall back
 * to TMDB only when the panel reports it did not handle the request, while episode lookups go
 * straight to TMDB through a series search and then an episode request. Every network path removes
 * its key from pending when it finishes, and network results are posted to the main thread, while
 * early exits call back on the caller's thread.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object ExternalMetadataProvider {
    private const val PANEL_METADATA_URL = "https://panel.example/panel?action=metadata_lookup"
    private const val PREFS_PANEL = "garbevan_panel"
    private const val PREFS_CACHE = "garbevan_metadata_cache"
    private const val CACHE_SCHEMA = "v2"
    /**
     * Thirty days in milliseconds (2,592,000,000); entries older than this are dropped on read by
     * readCachedMetadata.
     */
    private const val CACHE_SUCCESS_TTL_MS = 30L * 24L * 60L * 60L * 1000L
    /**
     * Upper bound on distinct lookups in flight across all entry points; startRequest refuses a
     * fourth key while three are pending.
     */
    private const val MAX_PENDING = 3
    /**
     * Only title lookups in fetch retry when blocked; 8 retries spaced DEFERRED_RETRY_MS apart
     * wait about 5.2 seconds before giving up with null.
     */
    private const val MAX_DEFERRED_ATTEMPTS = 8
    private const val DEFERRED_RETRY_MS = 650L

    // Cache keys of lookups currently in flight.
    private val pending = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Title lookup for the movie type; the year is optional and only used when it reduces to
     * exactly four digits.
     */
    fun fetchMovie(
        context: Context,
        rawTitle: String?,
        rawYear: String? = null,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        fetch(context, "movie", rawTitle, rawYear, onResult = onResult)
    }

    /**
     * Id lookups accept any string and keep only its digits, so "tt0123" becomes 123.
     */
    fun fetchMovieByTmdbId(
        context: Context,
        rawTmdbId: String?,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        fetchByTmdbId(context, "movie", rawTmdbId, onResult)
    }

    fun fetchSeriesByTmdbId(
        context: Context,
        rawTmdbId: String?,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        fetchByTmdbId(context, "tv", rawTmdbId, onResult)
    }

    /**
     * Unlike fetch, a blocked key here is not retried later: the caller gets null straight away.
     */
    private fun fetchByTmdbId(
        context: Context,
        type: String,
        rawTmdbId: String?,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        // Empty or digit-free input gives null and calls back synchronously; no network or cache
        // access happens.
        val tmdbId = rawTmdbId.orEmpty().filter { it.isDigit() }.toIntOrNull() ?: run {
            onResult(null)
            return
        }
        // The "_id" suffix keeps id-based entries apart from title-based entries of the same type
        // in the shared cache file.
        val cacheKey = "$CACHE_SCHEMA:${sellerScope(context)}:${type}_id:$tmdbId"
        val cache = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
        // A cache hit is delivered synchronously on the caller's thread, not posted through
        // mainHandler.
        readCachedMetadata(cache, cacheKey, type)?.let {
            onResult(it)
            return
        }
        // startRequest both checks and reserves the key, so from here on every path must remove
        // cacheKey from pending.
        if (!startRequest(cacheKey)) {
            onResult(null)
            return
        }

        // Title and year are sent blank so the panel resolves by id; onDone(true) means the panel
        // already delivered a result and cleared pending.
        fetchFromPanel(
            context = context,
            type = type,
            title = "",
            year = "",
            tmdbId = tmdbId.toString(),
            cache = cache,
            cacheKey = cacheKey,
            onResult = onResult
        ) { panelHandled ->
            if (panelHandled) return@fetchFromPanel
            // The TMDB key is read only after the panel declines, so a panel answer never needs a
            // stored key.
            val apiKey = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE)
                .getString("tmdb_api_key", "")
                .orEmpty()
                .trim()
            // Without a key nothing else will clear the reservation, so pending is released here
            // before delivering null.
            if (apiKey.isBlank()) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            } else {
                fetchDetailsById(apiKey, type, tmdbId, cache, cacheKey, onResult)
            }
        }
    }

    fun fetchSeries(
        context: Context,
        rawTitle: String?,
        rawYear: String? = null,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        fetch(context, "tv", rawTitle, rawYear, onResult = onResult)
    }

    /**
     * Episodes skip the panel and go to TMDB directly, so a stored API key is required before any
     * cache read or network call.
     */
    fun fetchSeriesEpisode(
        context: Context,
        rawSeriesTitle: String?,
        seasonNumber: Int,
        episodeNumber: Int,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        // Season and episode numbers are 1-based here; zero or negative values return null
        // synchronously.
        if (seasonNumber <= 0 || episodeNumber <= 0) {
            onResult(null)
            return
        }
        val cache = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE)
        val apiKey = cache.getString("tmdb_api_key", "").orEmpty().trim()
        if (apiKey.isBlank()) {
            onResult(null)
            return
        }
        val seriesTitle = cleanTitle(rawSeriesTitle.orEmpty())
        // Titles that clean down to fewer than two characters are rejected to avoid near-empty
        // searches.
        if (seriesTitle.length < 2) {
            onResult(null)
            return
        }
        // The key uses the normalized title plus season and episode, so different spellings that
        // normalize alike share one cache entry.
        val cacheKey = "$CACHE_SCHEMA:${sellerScope(context)}:episode:${normalize(seriesTitle)}:$seasonNumber:$episodeNumber"
        val episodeCache = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
        readCachedMetadata(episodeCache, cacheKey, "tv")?.let {
            onResult(it)
            return
        }
        // Blocked episode lookups are not retried; a duplicate in-flight key or a full pending set
        // both yield null.
        if (!startRequest(cacheKey)) {
            onResult(null)
            return
        }
        // Searches series in Brazilian Portuguese with adult results excluded; only the first
        // result's id is used below.
        val url = "https://api.themoviedb.org/3/search/tv".toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "pt-BR")
            .addQueryParameter("include_adult", "false")
            .addQueryParameter("query", seriesTitle)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string().orEmpty()
                    // Any parse failure, missing results array or missing id collapses to 0, which
                    // the next check treats as no match.
                    val seriesId = runCatching {
                        JSONObject(body).optJSONArray("results")
                            ?.optJSONObject(0)?.optInt("id", 0)
                    }.getOrDefault(0) ?: 0
                    // Pending is kept reserved on success because fetchEpisodeById releases it
                    // when the second request completes.
                    if (seriesId <= 0) {
                        pending.remove(cacheKey)
                        deliver(onResult, null)
                    } else {
                        fetchEpisodeById(apiKey, seriesId, seasonNumber, episodeNumber, episodeCache, cacheKey, onResult)
                    }
                }
            }
        })
    }

    /**
     * attempt counts deferred retries; callers leave it at 0 and only the retry below increments
     * it.
     */
    private fun fetch(
        context: Context,
        type: String,
        rawTitle: String?,
        rawYear: String?,
        attempt: Int = 0,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        val title = cleanTitle(rawTitle.orEmpty())
        if (title.length < 2) {
            onResult(null)
            return
        }
        // Keeps only digits and accepts exactly four, so "(2019)" gives "2019" while "2019-05"
        // gives six digits and is dropped.
        val year = rawYear.orEmpty().filter { it.isDigit() }.takeIf { it.length == 4 }.orEmpty()
        // Blank years still form a distinct key ending in ":", so title-only and title-with-year
        // lookups cache separately.
        val cacheKey = "$CACHE_SCHEMA:${sellerScope(context)}:$type:${normalize(title)}:$year"
        val cache = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE)
        readCachedMetadata(cache, cacheKey, type)?.let {
            onResult(it)
            return
        }

        // A blocked key means either the same lookup is already running or three others are;
        // retrying later lets the first lookup fill the cache so the retry hits it.
        if (!startRequest(cacheKey)) {
            if (attempt < MAX_DEFERRED_ATTEMPTS) {
                // The retry re-runs the whole method, including the cache read, with the raw
                // inputs rather than the cleaned ones.
                mainHandler.postDelayed({ fetch(context, type, rawTitle, rawYear, attempt + 1, onResult) }, DEFERRED_RETRY_MS)
            } else {
                onResult(null)
            }
            return
        }

        // onDone(false) covers network failure, non-ok replies other than not_found, and unusable
        // metadata; in those cases pending is still held for the fallback.
        fetchFromPanel(context, type, title, year, "", cache, cacheKey, onResult) { panelHandled ->
            if (panelHandled) return@fetchFromPanel
            val apiKey = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE)
                .getString("tmdb_api_key", "")
                .orEmpty()
                .trim()
            if (apiKey.isBlank()) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            } else {
                fetchFromTmdb(apiKey, type, title, year, cache, cacheKey, onResult)
            }
        }
    }

    /**
     * Contract with callers: when onDone(true) is called, pending has been cleared and onResult
     * scheduled; when onDone(false) is called, neither has happened.
     */
    private fun fetchFromPanel(
        context: Context,
        type: String,
        title: String,
        year: String,
        tmdbId: String,
        cache: SharedPreferences,
        cacheKey: String,
        onResult: (ExternalMetadata?) -> Unit,
        onDone: (Boolean) -> Unit
    ) {
        // The seller code is sent under both a camelCase and a snake_case field with the same
        // value.
        val body = JSONObject()
            .put("type", type)
            .put("title", title)
            .put("year", year)
            .put("tmdbId", tmdbId)
            .put("sellerCode", SellerIdentityManager.code(context))
            .put("seller_code", SellerIdentityManager.code(context))
        // The timestamp query parameter makes each request URL distinct alongside the no-cache
        // header.
        val request = Request.Builder()
            .url("$PANEL_METADATA_URL&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onDone(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    // An unparsable body is treated like a reply without ok=true; only an explicit
                    // not_found error ends the lookup here.
                    if (json == null || !json.optBoolean("ok", false)) {
                        val error = json?.optString("error", "").orEmpty()
                        // not_found is final: the caller gets null and no TMDB fallback runs, and
                        // nothing is written to the cache.
                        if (error.equals("not_found", ignoreCase = true)) {
                            pending.remove(cacheKey)
                            deliver(onResult, null)
                            onDone(true)
                        } else {
                            onDone(false)
                        }
                        return
                    }

                    val metadata = runCatching {
                        metadataFromJson(json.optJSONObject("metadata") ?: JSONObject(), type)
                    }.getOrNull()
                    // A reply that is ok but has no non-blank field falls through to TMDB instead
                    // of being cached.
                    if (metadata == null || !hasUsefulMetadata(metadata)) {
                        onDone(false)
                        return
                    }
                    // Pending is released before the cache write and delivery, so a deferred retry
                    // arriving afterwards reads the new entry.
                    pending.remove(cacheKey)
                    cache.edit().putString(cacheKey, metadataToJson(metadata).toString()).apply()
                    deliver(onResult, metadata)
                    onDone(true)
                }
            }
        })
    }

    /**
     * Searches TMDB by title for the given type and keeps the best-scoring matching result,
     * caching it only if it has some non-blank field.
     */
    private fun fetchFromTmdb(
        apiKey: String,
        type: String,
        title: String,
        year: String,
        cache: SharedPreferences,
        cacheKey: String,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        val url = "https://api.themoviedb.org/3/search/$type".toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "pt-BR")
            .addQueryParameter("include_adult", "false")
            .addQueryParameter("query", title)
            .apply {
                // Movies and series use different TMDB year filters; a blank year adds neither.
                if (year.isNotBlank()) {
                    if (type == "movie") addQueryParameter("year", year)
                    else addQueryParameter("first_air_date_year", year)
                }
            }
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Pending is released on every response, including HTTP errors, before the
                    // body is read.
                    pending.remove(cacheKey)
                    val body = it.body?.string().orEmpty()
                    // Non-2xx responses and malformed JSON both give null; bestPosterResult can
                    // also give null when no result matches the query title.
                    val metadata = runCatching {
                        if (!it.isSuccessful) return@runCatching null
                        val firstResult = JSONObject(body)
                            .optJSONArray("results")
                            ?.bestPosterResult(title, year)
                        firstResult?.let { result -> metadataFromJson(result, type) }
                    }.getOrNull()
                    if (metadata != null && hasUsefulMetadata(metadata)) {
                        cache.edit().putString(cacheKey, metadataToJson(metadata).toString()).apply()
                    }
                    // The same usefulness check as the cache write, so a null or all-blank result
                    // is delivered as null.
                    deliver(onResult, metadata.takeIf { meta -> meta != null && hasUsefulMetadata(meta) })
                }
            }
        })
    }

    /**
     * Fetches one title by TMDB id directly, with no search or scoring; the result must still pass
     * hasUsefulMetadata before caching.
     */
    private fun fetchDetailsById(
        apiKey: String,
        type: String,
        tmdbId: Int,
        cache: SharedPreferences,
        cacheKey: String,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        // type is "movie" or "tv", which are also TMDB's path segments for details requests.
        val url = "https://api.themoviedb.org/3/$type/$tmdbId".toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "pt-BR")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    pending.remove(cacheKey)
                    val metadata = runCatching {
                        if (!it.isSuccessful) return@runCatching null
                        metadataFromJson(JSONObject(it.body?.string().orEmpty()), type)
                    }.getOrNull()?.takeIf { item -> hasUsefulMetadata(item) }
                    if (metadata != null) {
                        cache.edit().putString(cacheKey, metadataToJson(metadata).toString()).apply()
                    }
                    deliver(onResult, metadata)
                }
            }
        })
    }

    // Scores the first results: poster, exact title match, year match, earlier position.
    private fun JSONArray.bestPosterResult(queryTitle: String, queryYear: String): JSONObject? {
        // Scores at most the first eight results. Example: index 0 with poster and non-exact match
        // scores 40+18-0=58; index 2 with exact title, no poster and year match scores 45+25-4=66
        // and wins.
        val normalizedQuery = normalize(queryTitle)
        var best: JSONObject? = null
        var bestScore = Int.MIN_VALUE
        val limit = minOf(length(), 8)
        for (index in 0 until limit) {
            val item = optJSONObject(index) ?: continue
            val titles = listOf("title", "name", "original_title", "original_name")
                .map { field -> item.optString(field, "") }
                .filter { it.isNotBlank() }
            // Exact means equal after cleaning and normalizing any of the four title fields;
            // looser matches are decided by MetadataTitlePolicy.matches.
            val hasExactTitle = titles.any { normalize(cleanTitle(it)) == normalizedQuery }
            val matchesQuery = titles.any { title ->
                MetadataTitlePolicy.matches(queryTitle, title)
            }
            // Results whose titles do not match the query are skipped entirely, so an array with
            // no match returns null even if posters exist.
            if (!matchesQuery) continue
            val poster = item.optString("poster_path", "")
            val date = item.optString("release_date", "").ifBlank {
                item.optString("first_air_date", "")
            }
            // Takes the year from the movie or series date; a missing date gives "" and earns no
            // year bonus.
            val year = date.take(4)
            var score = 0
            if (poster.isNotBlank()) score += 40
            score += if (hasExactTitle) 45 else 18
            if (queryYear.isNotBlank() && year == queryYear) score += 25
            score -= index * 2
            // Strictly greater, so on equal scores the earlier result is kept.
            if (score > bestScore) {
                best = item
                bestScore = score
            }
        }
        return best
    }

    /**
     * Network callbacks run on OkHttp threads; posting to the main looper lets onResult touch UI
     * state.
     */
    private fun deliver(onResult: (ExternalMetadata?) -> Unit, metadata: ExternalMetadata?) {
        mainHandler.post { onResult(metadata) }
    }

    /**
     * Returns false for a key already in flight or when MAX_PENDING keys are reserved; on true the
     * caller owns the reservation and must remove it.
     */
    private fun startRequest(cacheKey: String): Boolean {
        if (pending.contains(cacheKey) || pending.size >= MAX_PENDING) return false
        return pending.add(cacheKey)
    }

    /**
     * Reads both TMDB's snake_case fields and the camelCase fields written by metadataToJson, so
     * it serves search results, details, episodes, panel replies and cache entries.
     */
    private fun metadataFromJson(item: JSONObject, type: String = ""): ExternalMetadata {
        val posterUrl = item.optString("posterUrl", "")
        val backdropUrl = item.optString("backdropUrl", "")
        val posterPath = item.optString("poster_path", "")
        // Episodes have a still image rather than a backdrop, so still_path fills the backdrop
        // slot.
        val backdropPath = item.optString("backdrop_path", "").ifBlank {
            item.optString("still_path", "")
        }
        // Dates are tried in order: movie release, series first air, episode air date, then the
        // cached releaseDate.
        val date =
            item.optString("release_date", "")
                .ifBlank { item.optString("first_air_date", "") }
                .ifBlank { item.optString("air_date", "") }
                .ifBlank { item.optString("releaseDate", "") }
        val title =
            item.optString("title", "")
                .ifBlank { item.optString("name", "") }
                .ifBlank { item.optString("title", "") }
        // A vote average of 7.456 becomes "7.5"; 0.0 or a missing value falls back to the cached
        // "rating" string.
        val tmdbRating = item.optDouble("vote_average", 0.0)
        val rating =
            tmdbRating.takeIf { it > 0.0 }?.let { String.format(Locale.US, "%.1f", it) }
                .orEmpty()
                .ifBlank { item.optString("rating", "") }
        // Genre comes from a cached or panel string first, then up to three names from a details
        // "genres" array, then ids from search results.
        var genre = item.optString("genre", "")
        if (genre.isBlank()) {
            val genres = item.optJSONArray("genres")
            if (genres != null) {
                val values = mutableListOf<String>()
                for (index in 0 until genres.length()) {
                    val value = genres.optJSONObject(index)
                        ?.optString("name", "")
                        ?.trim()
                        .orEmpty()
                    if (value.isNotBlank()) values += value
                }
                genre = values.take(3).joinToString(", ")
            }
        }
        // Non-positive or missing ids are filtered out before TmdbGenrePolicy maps the rest by
        // type.
        if (genre.isBlank()) {
            val ids = item.optJSONArray("genre_ids")
            if (ids != null) {
                genre = TmdbGenrePolicy.names(
                    type,
                    List(ids.length()) { index -> ids.optInt(index, -1) }
                        .filter { id -> id > 0 }
                ).orEmpty()
            }
        }
        val overview = item.optString("overview", "")
        // Full URLs from the panel or cache win; otherwise a TMDB path is turned into a w342 image
        // URL.
        val resolvedPoster =
            posterUrl.ifBlank {
                if (posterPath.isBlank()) "" else "https://image.tmdb.org/t/p/w342$posterPath"
            }
        val resolvedBackdrop =
            backdropUrl.ifBlank {
                if (backdropPath.isBlank()) "" else "https://image.tmdb.org/t/p/w342$backdropPath"
            }
        return ExternalMetadata(
            title = title,
            overview = overview,
            posterUrl = safeImageUrl(resolvedPoster),
            backdropUrl = safeImageUrl(resolvedBackdrop),
            releaseDate = date,
            genre = genre,
            rating = rating
        )
    }

    /**
     * Second step of fetchSeriesEpisode: fetches one episode by series id, season and episode,
     * releases pending and caches only useful results.
     */
    private fun fetchEpisodeById(
        apiKey: String,
        seriesId: Int,
        seasonNumber: Int,
        episodeNumber: Int,
        cache: SharedPreferences,
        cacheKey: String,
        onResult: (ExternalMetadata?) -> Unit
    ) {
        val url = "https://api.themoviedb.org/3/tv/$seriesId/season/$seasonNumber/episode/$episodeNumber"
            .toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "pt-BR")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pending.remove(cacheKey)
                deliver(onResult, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    pending.remove(cacheKey)
                    val metadata = runCatching {
                        if (!it.isSuccessful) return@runCatching null
                        metadataFromJson(JSONObject(it.body?.string().orEmpty()), "tv")
                    }.getOrNull()?.takeIf { item -> hasUsefulMetadata(item) }
                    if (metadata != null) {
                        cache.edit().putString(cacheKey, metadataToJson(metadata).toString()).apply()
                    }
                    deliver(onResult, metadata)
                }
            }
        })
    }

    /**
     * Writes the camelCase shape that metadataFromJson reads back, plus a _cachedAt timestamp used
     * for expiry.
     */
    private fun metadataToJson(metadata: ExternalMetadata): JSONObject {
        return JSONObject()
            .put("title", metadata.title)
            .put("overview", metadata.overview)
            .put("posterUrl", metadata.posterUrl)
            .put("backdropUrl", metadata.backdropUrl)
            .put("releaseDate", metadata.releaseDate)
            .put("genre", metadata.genre)
            .put("rating", metadata.rating)
            .put("_cachedAt", System.currentTimeMillis())
    }

    /**
     * Returns a usable cached entry or null; any entry that fails to parse, is expired or is all
     * blank is deleted, so the next lookup goes to the network.
     */
    private fun readCachedMetadata(
        cache: SharedPreferences,
        cacheKey: String,
        type: String
    ): ExternalMetadata? {
        val raw = cache.getString(cacheKey, null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull()
        if (json == null) {
            cache.edit().remove(cacheKey).apply()
            return null
        }
        val cachedAt = json.optLong("_cachedAt", 0L)
        val age = System.currentTimeMillis() - cachedAt
        // A missing timestamp or a timestamp in the future (negative age, for example after a
        // clock change) is treated as expired.
        if (cachedAt <= 0L || age < 0L || age > CACHE_SUCCESS_TTL_MS) {
            cache.edit().remove(cacheKey).apply()
            return null
        }
        // Cached URLs pass through safeImageUrl again on read, so entries with rejected image URLs
        // come back with those fields blank.
        val metadata = runCatching { metadataFromJson(json, type) }.getOrNull()
        if (metadata == null || !hasUsefulMetadata(metadata)) {
            cache.edit().remove(cacheKey).apply()
            return null
        }
        return metadata
    }

    /**
     * True when at least one field is non-blank; a result with only a rating still counts as
     * useful.
     */
    private fun hasUsefulMetadata(metadata: ExternalMetadata): Boolean {
        return metadata.title.isNotBlank() || metadata.overview.isNotBlank() ||
            metadata.posterUrl.isNotBlank() || metadata.backdropUrl.isNotBlank() ||
            metadata.releaseDate.isNotBlank() || metadata.genre.isNotBlank() ||
            metadata.rating.isNotBlank()
    }

    // Accepts only TMDB images or the panel's own HTTPS image cache.
    private fun safeImageUrl(value: String): String {
        val clean = value.trim()
        // Any ".." anywhere in the string rejects it, including the query part.
        if (clean.isBlank() || clean.contains("..")) return ""
        // The TMDB image prefix is accepted on a prefix check alone, without parsing the URL.
        if (clean.startsWith("https://image.tmdb.org/", ignoreCase = true)) return clean
        val parsed = clean.toHttpUrlOrNull() ?: return ""
        val panel = "https://panel.example/panel".toHttpUrlOrNull() ?: return ""
        // Other URLs must be HTTPS, on the same host as the panel, and carry action=image_cache;
        // anything else becomes "".
        val isSameCache = parsed.isHttps &&
            parsed.host.equals(panel.host, ignoreCase = true) &&
            "image_cache".equals(parsed.queryParameter("action"), ignoreCase = true)
        return clean.takeIf { isSameCache }.orEmpty()
    }

    private fun normalize(value: String): String {
        return MetadataTitlePolicy.normalize(value)
    }

    private fun cleanTitle(value: String): String {
        return MetadataTitlePolicy.clean(value)
    }

    /**
     * A blank seller code falls back to "admin", so unidentified installs share one cache scope.
     */
    private fun sellerScope(context: Context): String {
        return SellerIdentityManager.code(context).ifBlank { "admin" }
    }

    /**
     * Created when the object first initializes and shared by deliver and the deferred retries in
     * fetch.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
