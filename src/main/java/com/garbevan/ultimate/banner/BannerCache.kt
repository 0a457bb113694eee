/*
 * Stores the last banner feed as JSON in private SharedPreferences, under a key for each seller
 * code, and rebuilds it on read. save writes every item field, the feed metadata and a save
 * timestamp. read parses the items through BannerRepository, clamps the interval and marks the
 * feed as coming from the local cache.
 */
package com.garbevan.ultimate.banner

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garbevan.ultimate.SellerIdentityManager
import org.json.JSONArray
import org.json.JSONObject

class BannerCache(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("garbevan_banner_cache", Context.MODE_PRIVATE)

    fun save(feed: BannerFeed) {
        // Nothing empty is ever stored, so read never gets an empty banner list back from this
        // cache.
        if (feed.banners.isEmpty()) {
            clear()
            return
        }
        val bannersArray = JSONArray()
        feed.banners.forEach { item ->
            bannersArray.put(
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("title", item.title)
                    .put("subtitle", item.subtitle)
                    .put("image", item.image)
                    .put("action", item.action)
                    .put("contentId", item.contentId)
                    .put("year", item.year)
                    .put("genre", item.genre)
                    .put("rating", item.rating)
                    .put("enabled", item.enabled)
            )
        }
        val root = JSONObject()
            .put("savedAt", System.currentTimeMillis())
            .put("interval", feed.intervalMs)
            .put("source", feed.source)
            .put("mode", feed.mode)
            .put("automaticSource", feed.automaticSource)
            .put("revision", feed.revision)
            .put("banners", bannersArray)
        // apply writes in the background, and the key uses the seller code current at save time.
        preferences.edit().putString(cacheKey(), root.toString()).apply()
    }

    fun read(): BannerFeed? {
        val raw = preferences.getString(cacheKey(), "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val root = JSONObject(raw)
            val banners = BannerRepository.parseItems(root.optJSONArray("banners") ?: JSONArray())
            // A cached feed whose items all fail to parse is treated as missing. Malformed JSON is
            // logged and also gives null.
            if (banners.isEmpty()) {
                null
            } else {
                BannerFeed(
                    intervalMs = BannerRepository.normalizedInterval(root.optLong("interval", BannerConfig.DEFAULT_INTERVAL_MS)),
                    banners = banners,
                    source = "cache_local",
                    mode = root.optString("mode", "automatic"),
                    automaticSource = root.optString("automaticSource", ""),
                    revision = root.optString("revision", "")
                )
            }
        }.onFailure {
            Log.w(BannerConfig.LOG_TAG, "Cache local de banners invalido", it)
        }.getOrNull()
    }

    fun clear() {
        preferences.edit().remove(cacheKey()).apply()
    }

    private fun cacheKey(): String {
        // A blank seller code falls back to feed_default, so changing the seller code switches to
        // a different cache entry.
        val sellerCode = SellerIdentityManager.code(appContext).ifBlank { "default" }
        return "feed_$sellerCode"
    }
}
