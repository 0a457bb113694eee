/*
 * Looks up the title, synopsis, year, genre, rating and TMDB id for movie and series banners. Each
 * request runs on one background thread, which reads the login session and finds the banner in a
 * preloaded catalog by id or by title. It then hands back a quick result built from that catalog
 * item, fetches the full info over the network, and hands back the merged result. Every result
 * goes to the main thread through a handler, and a generation counter drops results started before
 * the latest cancelPending, clear or stop. Callers for the same key share one network call, and
 * finished values are cached.
 */
package com.garbevan.ultimate.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garbevan.ultimate.MoviePreloadStore
import com.garbevan.ultimate.PanelConfigManager
import com.garbevan.ultimate.SeriesPreloadStore
import com.garbevan.ultimate.ServerRegistry
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.SeriesInfoResponse
import com.garbevan.ultimate.network.SeriesItem
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BannerContentResolver(context: Context) {

    /**
     * Value passed to resolve callbacks; fields the banner or catalog cannot supply stay empty.
     */
    data class Text(
        val title: String,
        val synopsis: String,
        val year: String = "",
        val genre: String = "",
        val rating: String = "",
        val tmdbId: String = ""
    )

    private data class Session(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        /**
         * Holds server, URL and user but not the password, and starts every result cache key built
         * in resolveMovie and resolveSeries.
         */
        val key = "$server|$baseUrl|$username"
    }

    private companion object {
        /**
         * Placeholder synopsis shown while the network lookup is pending; finish replaces it and
         * never hands it back as a final value.
         */
        const val SEARCHING = "Buscando sinopse no servidor..."
        const val UNAVAILABLE = "Sinopse indisponível no servidor"
    }

    private val appContext = context.applicationContext
    /**
     * Finished values by cache key; an entry here makes later resolves skip both catalog search
     * and network.
     */
    private val resolved = ConcurrentHashMap<String, Text>()
    /**
     * In-flight calls keyed by generation plus cache key, so cancelPending can cancel them.
     */
    private val activeCalls = ConcurrentHashMap<String, Call<*>>()
    /**
     * Callbacks waiting on one shared call; the lists are changed only inside
     * synchronized(waiters), because the map alone does not guard list contents.
     */
    private val waiters = ConcurrentHashMap<String, MutableList<(Text) -> Unit>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs lookups one at a time, so catalog scans and cache checks for
     * different banners never overlap.
     */
    private val lookupExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "banner-content-lookup").apply { isDaemon = true }
    }

    // Bumped on cancel so that lookups and callbacks from an older generation are dropped.
    @Volatile private var generation = 0L
    /**
     * Once true, isCurrent is false for every generation, so no lookup or delivery proceeds.
     */
    @Volatile private var stopped = false

    /**
     * Types other than movie and series are ignored. The callback can run twice on the main
     * thread: first with catalog data, then with the network result.
     */
    fun resolve(banner: BannerItem, onResolved: (Text) -> Unit) {
        if (banner.type != "movie" && banner.type != "series") return
        if (stopped) return
        // Captured on the caller's thread, so a cancel made before the task starts already makes
        // it stale.
        val requestGeneration = generation

        lookupExecutor.execute {
            if (!isCurrent(requestGeneration)) return@execute
            val session = session()
            if (session == null) {
                deliver(requestGeneration, bannerFallback(banner), onResolved)
                return@execute
            }
            if (banner.type == "movie") {
                resolveMovie(requestGeneration, session, banner, onResolved)
            } else {
                resolveSeries(requestGeneration, session, banner, onResolved)
            }
        }
    }

    /**
     * The generation is bumped before cancelling, so the onFailure of a cancelled call reaches
     * finish with a stale generation and delivers nothing.
     */
    fun cancelPending() {
        generation++
        activeCalls.values.forEach { it.cancel() }
        activeCalls.clear()
        synchronized(waiters) { waiters.clear() }
    }

    fun clear() {
        cancelPending()
        resolved.clear()
    }

    /**
     * shutdownNow discards queued lookups; any resolve after this returns at once.
     */
    fun stop() {
        stopped = true
        clear()
        lookupExecutor.shutdownNow()
    }

    private fun resolveMovie(
        requestGeneration: Long,
        session: Session,
        banner: BannerItem,
        callback: (Text) -> Unit
    ) {
        val catalog = movieCatalog(session)
        // Identity hash and size make a reloaded catalog give a new key, for example "none" before
        // preload and "12345:800" after it, so stale cache entries are not reused.
        val identity = if (catalog == null) "none" else "${System.identityHashCode(catalog)}:${catalog.movies.size}"
        // Looks like "server|url|user|movie|12345:800|42|the matrix", using the normalized title.
        val cacheKey = "${session.key}|movie|$identity|${banner.contentId}|${normalize(banner.title)}"
        resolved[cacheKey]?.let {
            deliver(requestGeneration, it, callback)
            return
        }

        val item = catalog?.movies?.let { findMovie(it, banner) }
        val streamId = item?.stream_id
        // With no catalog match, the banner's own text is cached and delivered and no network call
        // is made.
        if (streamId == null) {
            finishImmediately(requestGeneration, cacheKey, bannerFallback(banner), callback)
            return
        }
        if (!isCurrent(requestGeneration)) return

        // Quick result from the catalog item; without a banner subtitle, the synopsis is the
        // searching placeholder until finish replaces it.
        val resolvedByIndexedItem = Text(
            title = item.name.orEmpty().ifBlank { banner.title },
            synopsis = banner.subtitle.trim().ifBlank { SEARCHING },
            year = banner.year,
            genre = banner.genre,
            rating = item.rating.orEmpty().ifBlank { banner.rating },
            tmdbId = item.tmdb_id.orEmpty().ifBlank { item.tmdb.orEmpty() }
        )
        deliver(requestGeneration, resolvedByIndexedItem, callback)

        // The generation prefix keeps callers from an older generation from joining a newer call's
        // waiters.
        val key = "$requestGeneration|$cacheKey"
        // Only the first waiter for a key starts the network request.
        if (!addWaiter(key, callback)) return
        if (!isCurrent(requestGeneration)) {
            removeWaiters(key)
            return
        }
        val call = RetrofitClient.createFast(session.baseUrl).getVodInfo(
            session.username,
            session.password,
            streamId
        )
        activeCalls[key] = call
        // Checked again after registering the call. A cancelPending that ran in between may have
        // missed the call, so it is cancelled here instead.
        if (!isCurrent(requestGeneration)) {
            activeCalls.remove(key)
            removeWaiters(key)
            call.cancel()
            return
        }
        call.enqueue(object : Callback<MovieInfoResponse> {
            override fun onResponse(call: Call<MovieInfoResponse>, response: Response<MovieInfoResponse>) {
                val data = response.body()
                finish(
                    requestGeneration = requestGeneration,
                    requestKey = key,
                    cacheKey = cacheKey,
                    fallback = resolvedByIndexedItem,
                    plot = data?.info?.plot,
                    releaseDate = data?.info?.releasedate,
                    genre = data?.info?.genre,
                    rating = data?.info?.rating,
                    tmdbId = data?.info?.tmdb_id.orEmpty().ifBlank { data?.info?.tmdb.orEmpty() },
                    cacheResult = response.isSuccessful && data != null
                )
            }

            override fun onFailure(call: Call<MovieInfoResponse>, error: Throwable) {
                // All fields are null, so finish falls back to the catalog values, and a searching
                // placeholder becomes the unavailable text.
                finish(requestGeneration, key, cacheKey, resolvedByIndexedItem, null, null, null, null, null, false)
            }
        })
    }

    /**
     * Same flow as resolveMovie, using the series catalog, series_id and getSeriesInfo; the
     * response's release-date field is named releaseDate here.
     */
    private fun resolveSeries(
        requestGeneration: Long,
        session: Session,
        banner: BannerItem,
        callback: (Text) -> Unit
    ) {
        val catalog = seriesCatalog(session)
        val identity = if (catalog == null) "none" else "${System.identityHashCode(catalog)}:${catalog.series.size}"
        val cacheKey = "${session.key}|series|$identity|${banner.contentId}|${normalize(banner.title)}"
        resolved[cacheKey]?.let {
            deliver(requestGeneration, it, callback)
            return
        }

        val item = catalog?.series?.let { findSeries(it, banner) }
        val seriesId = item?.series_id
        if (seriesId == null) {
            finishImmediately(requestGeneration, cacheKey, bannerFallback(banner), callback)
            return
        }
        if (!isCurrent(requestGeneration)) return

        val resolvedByIndexedItem = Text(
            title = item.name.orEmpty().ifBlank { banner.title },
            synopsis = banner.subtitle.trim().ifBlank { SEARCHING },
            year = banner.year,
            genre = banner.genre,
            rating = item.rating.orEmpty().ifBlank { banner.rating },
            tmdbId = item.tmdb_id.orEmpty().ifBlank { item.tmdb.orEmpty() }
        )
        deliver(requestGeneration, resolvedByIndexedItem, callback)

        val key = "$requestGeneration|$cacheKey"
        if (!addWaiter(key, callback)) return
        if (!isCurrent(requestGeneration)) {
            removeWaiters(key)
            return
        }
        val call = RetrofitClient.createFast(session.baseUrl).getSeriesInfo(
            session.username,
            session.password,
            seriesId
        )
        activeCalls[key] = call
        if (!isCurrent(requestGeneration)) {
            activeCalls.remove(key)
            removeWaiters(key)
            call.cancel()
            return
        }
        call.enqueue(object : Callback<SeriesInfoResponse> {
            override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                val data = response.body()
                finish(
                    requestGeneration = requestGeneration,
                    requestKey = key,
                    cacheKey = cacheKey,
                    fallback = resolvedByIndexedItem,
                    plot = data?.info?.plot,
                    releaseDate = data?.info?.releaseDate,
                    genre = data?.info?.genre,
                    rating = data?.info?.rating,
                    tmdbId = data?.info?.tmdb_id.orEmpty().ifBlank { data?.info?.tmdb.orEmpty() },
                    cacheResult = response.isSuccessful && data != null
                )
            }

            override fun onFailure(call: Call<SeriesInfoResponse>, error: Throwable) {
                finish(requestGeneration, key, cacheKey, resolvedByIndexedItem, null, null, null, null, null, false)
            }
        })
    }

    private fun finish(
        requestGeneration: Long,
        requestKey: String,
        cacheKey: String,
        fallback: Text,
        plot: String?,
        releaseDate: String?,
        genre: String?,
        rating: String?,
        tmdbId: String?,
        cacheResult: Boolean
    ) {
        // Cleanup runs before the generation check, so stale calls still leave no entries behind.
        activeCalls.remove(requestKey)
        val callbacks = removeWaiters(requestKey)
        if (!isCurrent(requestGeneration)) return
        // Network fields win when not blank. With a blank plot, the banner subtitle, for example
        // "Foo", is kept; a searching placeholder becomes the unavailable text.
        val finalValue = Text(
            title = fallback.title,
            synopsis = plot.orEmpty().trim().ifBlank {
                fallback.synopsis.takeUnless { it == SEARCHING }.orEmpty().ifBlank {
                    UNAVAILABLE
                }
            },
            year = releaseDate.orEmpty().ifBlank { fallback.year },
            genre = genre.orEmpty().ifBlank { fallback.genre },
            rating = rating.orEmpty().ifBlank { fallback.rating },
            tmdbId = tmdbId.orEmpty().ifBlank { fallback.tmdbId }
        )
        if (cacheResult) resolved[cacheKey] = finalValue
        callbacks.forEach { deliver(requestGeneration, finalValue, it) }
    }

    private fun finishImmediately(
        requestGeneration: Long,
        cacheKey: String,
        value: Text,
        callback: (Text) -> Unit
    ) {
        if (!isCurrent(requestGeneration)) return
        // The banner fallback is cached too, so an unmatched banner is not searched again until
        // the catalog identity changes.
        resolved[cacheKey] = value
        deliver(requestGeneration, value, callback)
    }

    /**
     * Used when there is no session or no catalog match; tmdbId stays empty.
     */
    private fun bannerFallback(banner: BannerItem): Text {
        return Text(
            title = banner.title,
            synopsis = banner.subtitle.trim().ifBlank { UNAVAILABLE },
            year = banner.year,
            genre = banner.genre,
            rating = banner.rating
        )
    }

    /**
     * Returns true only for the first callback under a key; that caller starts the network
     * request.
     */
    private fun addWaiter(cacheKey: String, callback: (Text) -> Unit): Boolean {
        return synchronized(waiters) {
            val list = waiters.getOrPut(cacheKey) { mutableListOf() }
            list.add(callback)
            list.size == 1
        }
    }

    private fun removeWaiters(cacheKey: String): List<(Text) -> Unit> {
        // Returns a copy of the removed list, so callbacks run outside the lock; an unknown key
        // yields an empty list.
        return synchronized(waiters) { waiters.remove(cacheKey)?.toList().orEmpty() }
    }

    private fun deliver(requestGeneration: Long, value: Text, callback: (Text) -> Unit) {
        // The generation is checked again when the post runs, so posts queued before a cancel are
        // dropped.
        mainHandler.post {
            if (isCurrent(requestGeneration)) callback(value)
        }
    }

    private fun isCurrent(requestGeneration: Long): Boolean {
        return !stopped && requestGeneration == generation
    }

    /**
     * Tries the exact session key first, then the first entry that matches server and username
     * under any URL, in the order the map iterates.
     */
    private fun movieCatalog(session: Session): MoviePreloadStore.CachedMovies? {
        MoviePreloadStore.cache[
            "${session.key}|movies_full_stable_v10_clean_cover_cache"
        ]?.let { return it }
        return MoviePreloadStore.cache.entries
            .firstOrNull {
                it.key.startsWith("${session.server}|") &&
                    it.key.contains("|${session.username}|movies_full_stable_v10_clean_cover_cache")
            }
            ?.value
    }

    /**
     * Same two-step search as movieCatalog, using the series store and its key suffix.
     */
    private fun seriesCatalog(session: Session): SeriesPreloadStore.CachedSeries? {
        SeriesPreloadStore.cache[
            "${session.key}|series_full_stable_v2_server_categories"
        ]?.let { return it }
        return SeriesPreloadStore.cache.entries
            .firstOrNull {
                it.key.startsWith("${session.server}|") &&
                    it.key.contains("|${session.username}|series_full_stable_v2_server_categories")
            }
            ?.value
    }

    private fun findMovie(
        movies: List<MovieItem>,
        banner: BannerItem
    ): MovieItem? {
        // A non-blank content id is compared, ignoring case and spaces, against stream_id, tmdb
        // and tmdb_id; title matching is used only when no id matches.
        val id = banner.contentId.trim()
        if (id.isNotBlank()) {
            movies.firstOrNull { movie ->
                listOf(
                    movie.stream_id?.toString(),
                    movie.tmdb,
                    movie.tmdb_id
                ).any { it.orEmpty().trim().equals(id, ignoreCase = true) }
            }?.let { return it }
        }
        return matchTitle(movies, banner.title) { it.name }
    }

    private fun findSeries(
        series: List<SeriesItem>,
        banner: BannerItem
    ): SeriesItem? {
        // Same id rule as findMovie, comparing series_id, tmdb and tmdb_id.
        val id = banner.contentId.trim()
        if (id.isNotBlank()) {
            series.firstOrNull { item ->
                listOf(
                    item.series_id?.toString(),
                    item.tmdb,
                    item.tmdb_id
                ).any { it.orEmpty().trim().equals(id, ignoreCase = true) }
            }?.let { return it }
        }
        return matchTitle(series, banner.title) { it.name }
    }

    private inline fun <T> matchTitle(
        items: List<T>,
        title: String,
        nameOf: (T) -> String?
    ): T? {
        // A title that normalizes to blank matches nothing, which avoids a prefix test where every
        // name would match.
        val normalizedTitle = normalize(title)
        if (normalizedTitle.isBlank()) return null
        items.firstOrNull { normalize(nameOf(it).orEmpty()) == normalizedTitle }?.let { return it }
        // Prefix match in either direction when there is no exact match: "matrix" matches "matrix
        // reloaded", and "matrix reloaded" matches "matrix". The first such item in list order
        // wins.
        return items.firstOrNull { item ->
            val normalizedItem = normalize(nameOf(item).orEmpty())
            normalizedItem.isNotBlank() && (
                normalizedItem.startsWith(normalizedTitle) ||
                    normalizedTitle.startsWith(normalizedItem)
                )
        }
    }

    /**
     * Credentials and URL are stored per server name. Without a saved URL, the first registered
     * URL is used, and a blank server, user, password or URL yields null.
     */
    private fun session(): Session? {
        val prefs = appContext.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        val username = prefs.getString("${server}_user", "").orEmpty()
        val password = prefs.getString("${server}_pass", "").orEmpty()
        val savedUrl = prefs.getString("${server}_url", "").orEmpty()
        val streamingUrl = savedUrl.ifBlank {
            ServerRegistry.getServerUrls(appContext, server).firstOrNull().orEmpty()
        }
        val baseUrl = PanelConfigManager.normalizeUrl(streamingUrl)
        if (server.isBlank() || username.isBlank() || password.isBlank() || baseUrl.isBlank()) {
            return null
        }
        return Session(server, baseUrl, username, password)
    }

    /**
     * Strips accents, lowercases and turns each run of other characters into one space: "Ação:
     * Parte 2" becomes "acao parte 2".
     */
    private fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
    }
}
