/*
 * Loads the banner feed by requesting it through BannerApiService, parsing the JSON into
 * BannerFeed and BannerItem values, and posting the outcome to the main thread. A valid remote
 * feed replaces the BannerCache contents, or clears the cache when it has no banners. On a network
 * error, a non-success HTTP code or an unusable body, deliverFallback tries the local manual list,
 * then the cache, then the manual list again, and finally null. Each load cancels the previous
 * call, and a cancelled call delivers nothing.
 */
package com.garbevan.ultimate.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class BannerRepository(context: Context) {
    private val appContext = context.applicationContext
    private val cache = BannerCache(appContext)
    private val apiService = BannerApiService(appContext)
    /**
     * Every result goes through deliver, which posts here, so onResult always runs on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the newest request; both load and cancel cancel it.
     */
    private var activeCall: Call? = null

    companion object {
        /**
         * Values below MIN_INTERVAL_MS become the minimum and values above MAX_INTERVAL_MS become
         * the maximum.
         */
        fun normalizedInterval(value: Long): Long = value.coerceIn(BannerConfig.MIN_INTERVAL_MS, BannerConfig.MAX_INTERVAL_MS)

        fun parseItems(array: JSONArray): List<BannerItem> {
            val banners = mutableListOf<BannerItem>()
            // Only the first 20 entries are examined, and skipped entries still count toward that
            // limit. For example, 25 entries with 3 disabled among the first 20 yield 17 banners.
            for (i in 0 until minOf(array.length(), 20)) {
                val item = array.optJSONObject(i) ?: continue
                // An explicit enabled key takes precedence; active is read only when enabled is
                // absent, and a missing value counts as enabled.
                val enabled = if (item.has("enabled")) item.optBoolean("enabled", true) else item.optBoolean("active", true)
                if (!enabled) continue
                // The first non-blank key in this order supplies the image, and an item with none
                // is dropped.
                val rawImage = item.firstText("image","imageUrl","url","originalImage","mobileImage","desktopImage","tvImage","poster","posterUrl","backdrop","banner")
                if (rawImage.isBlank()) continue
                // The type is lowercased, and any value outside the four known types, such as
                // "Live", becomes "manual".
                val safeType = item.optString("type", "manual").lowercase()
                // A missing id falls back to the array index, so entry 3 becomes banner_3.
                banners += BannerItem(
                    id = item.optString("id", "banner_$i"),
                    type = if (safeType in setOf("movie","series","game","manual")) safeType else "manual",
                    title = item.optString("title", ""),
                    subtitle = item.optString("subtitle", ""),
                    image = normalizeBannerImageUrl(rawImage),
                    action = item.optString("action", ""),
                    contentId = item.firstText("contentId","content_id","streamId","stream_id","seriesId","series_id","tmdbId","tmdb_id"),
                    year = item.firstText("year","releaseYear","release_date","first_air_date","ano"),
                    genre = item.firstText("genre","genres","genero","gênero"),
                    rating = item.firstText("rating","vote_average","nota"),
                    enabled = true
                )
            }
            return banners
        }

        /**
         * Returns the trimmed value of the first key, in argument order, that is non-blank, or an
         * empty string when none is. optString turns numbers into text, so a year of 2020 gives
         * "2020".
         */
        private fun JSONObject.firstText(vararg keys: String): String {
            for (key in keys) {
                val value = optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
            return ""
        }

        /**
         * Scheme checks ignore case. Any other value is treated as a path: leading slashes are
         * stripped and the fixed asset base is prepended, so "/img/a.jpg" becomes the base plus
         * "img/a.jpg".
         */
        private fun normalizeBannerImageUrl(value: String): String {
            val clean = value.trim()
            if (clean.startsWith("http://", true) || clean.startsWith("https://", true) || clean.startsWith("data:image", true)) return clean
            return "https://media.example/panel-assets/" + clean.trimStart('/')
        }
    }

    fun load(
        manualJson: String,
        manualIntervalMs: Long,
        expectedMode: String,
        expectedAutomaticSource: String,
        onResult: (BannerFeed?) -> Unit
    ) {
        // Cancelling first means a replaced request's callback sees isCanceled and returns without
        // delivering.
        activeCall?.cancel()
        activeCall = apiService.request(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // Cancellation also arrives as a failure, so returning here stops a replaced load
                // from delivering a fallback.
                if (call.isCanceled()) return
                Log.w("GarbevanBanner", "API indisponivel: ${error.javaClass.simpleName}")
                deliverFallback(manualJson, manualIntervalMs, expectedMode, expectedAutomaticSource, onResult)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use { res ->
                    val body = try {
                        res.body?.string().orEmpty()
                    } catch (error: IOException) {
                        // A failed body read is treated like a network failure and takes the same
                        // fallback path.
                        onFailure(call, error)
                        return
                    }
                    // A superseded or cancelled request neither caches nor delivers.
                    if (call.isCanceled()) return
                    // Non-success codes skip parsing entirely, and parseFeed also returns null for
                    // malformed JSON.
                    val remote = if (res.isSuccessful) parseFeed(body) else null
                    if (remote != null) {
                        // An accepted feed with zero banners clears the cache, so a later fallback
                        // cannot bring back stale banners; the empty feed is still delivered.
                        if (remote.banners.isEmpty()) {
                            cache.clear()
                        } else {
                            cache.save(remote)
                        }
                        Log.i("GarbevanBanner", "API carregada: ${remote.banners.size} banners (${remote.source})")
                        deliver(remote, onResult)
                    } else {
                        Log.w("GarbevanBanner", "Feed remoto invalido (HTTP ${res.code})")
                        deliverFallback(manualJson, manualIntervalMs, expectedMode, expectedAutomaticSource, onResult)
                    }
                }
            }
        })
    }

    /**
     * A result that has already been posted to the main handler is not withdrawn.
     */
    fun cancel() {
        activeCall?.cancel()
        activeCall = null
    }

    private fun deliverFallback(
        manualJson: String,
        manualIntervalMs: Long,
        expectedMode: String,
        expectedAutomaticSource: String,
        onResult: (BannerFeed?) -> Unit
    ) {
        // Em modo manual, a lista local tem prioridade sobre o cache.
        if (expectedMode.equals("manual", true) && manualJson.trim().startsWith("[")) {
            // In manual mode this runs even when the parsed list is empty, and it never consults
            // the cache.
            deliver(parseManual(manualJson, manualIntervalMs), onResult)
            return
        }

        // Cache só é usado se corresponder ao modo automatico configurado, ou se nenhum modo foi definido.
        val cached = cache.read()
        // Any mode other than automatic, including manual, accepts the cache only when
        // expectedMode is blank. For example, automatic with a blank source accepts any automatic
        // cache.
        val cacheMatchesMode = cached != null && when {
            expectedMode.equals("automatic", true) -> {
                cached.mode.equals("automatic", true) &&
                    (expectedAutomaticSource.isBlank() || cached.automaticSource.equals(expectedAutomaticSource, true))
            }
            else -> expectedMode.isBlank()
        }
        if (cacheMatchesMode) {
            Log.i("GarbevanBanner", "Fallback para cache local: ${cached!!.banners.size} banners")
            deliver(cached, onResult)
            return
        }

        // An unparsable or empty manual list counts as absent here.
        val manual = parseManual(manualJson, manualIntervalMs)?.takeIf { it.banners.isNotEmpty() }
        if (manual != null) {
            Log.i("GarbevanBanner", "Fallback para banners manuais: ${manual.banners.size}")
            deliver(manual, onResult)
            return
        }

        Log.i("GarbevanBanner", "Fallback para banner padrao do aplicativo")
        // Null tells the caller that no feed is available.
        deliver(null, onResult)
    }

    private fun deliver(feed: BannerFeed?, onResult: (BannerFeed?) -> Unit) {
        mainHandler.post { onResult(feed) }
    }

    private fun parseFeed(raw: String): BannerFeed? {
        return try {
            val json = JSONObject(raw)
            // A body without ok=true or without a banners array returns null, which sends load to
            // the fallback.
            val array = json.takeIf { it.optBoolean("ok", false) }?.optJSONArray("banners") ?: return null
            BannerFeed(
                intervalMs = normalizedInterval(json.optLong("interval", BannerConfig.DEFAULT_INTERVAL_MS)),
                banners = parseItems(array),
                source = json.optString("source", "remote").ifBlank { "remote" },
                mode = json.optString("mode", "manual"),
                automaticSource = json.optString("automaticSource", ""),
                revision = json.optString("revision", "")
            )
        } catch (e: Throwable) {
            // Any exception, including one from JSONObject(raw), is logged and mapped to null.
            Log.w("GarbevanBanner", "Erro ao interpretar JSON de banners", e)
            null
        }
    }

    private fun parseManual(raw: String, intervalMs: Long): BannerFeed? {
        return try {
            BannerFeed(
                intervalMs = normalizedInterval(intervalMs),
                banners = parseItems(JSONArray(raw)),
                source = "manual_local",
                mode = "manual",
                automaticSource = ""
            )
        } catch (_: Throwable) {
            // Parse errors in manual JSON are dropped silently, and callers treat null as having
            // no manual feed.
            null
        }
    }
}
