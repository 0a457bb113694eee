/*
 * Keeps per-key catalogue snapshots of live channels, movies and series, each with its categories,
 * on disk and loads them back into the in-memory preload stores. Each save writes two files: a
 * compact binary ".fast" file on one background thread and a Gson JSON file on a second,
 * lower-priority thread. Loads try the binary file first and fall back to JSON, and after a JSON
 * hit they queue a rewrite of the binary file. Async loads use one reader thread per kind, merge
 * concurrent requests for the same key into one read and run callbacks on the main looper. A
 * shared generation counter lets invalidatePendingLoads discard reads already in flight.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.SeriesItem
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object ContentDiskCache {
    private const val CACHE_DIR = "garbevan_content_cache"
    private val gson = Gson()
    /**
     * Used only by write for the JSON files. Being single-threaded, it runs JSON writes in
     * submission order, so a later save of a key lands after an earlier one.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-content-cache").apply {
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Used only by writeFast. It is separate from ioExecutor, so binary writes do not queue behind
     * JSON serialisation.
     */
    private val fastIoExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-fast-cache").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * There is one reader thread per kind, so a long movie read does not hold up live or series
     * reads. Live reads get the highest priority of the three.
     */
    private val movieReadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-movie-cache-read").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    private val liveReadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-live-cache-read").apply {
            priority = Thread.NORM_PRIORITY
        }
    }
    private val seriesReadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-series-cache-read").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * Maps each key to the callbacks waiting on its in-flight read. An entry exists only while a
     * read is pending, and the caller that creates it starts the read. Each map is guarded by
     * synchronizing on the map itself.
     */
    private val liveLoadCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    private val movieLoadCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    private val seriesLoadCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    /**
     * Each async read captures this value when it starts and stores its result and runs its
     * callbacks only if the value is still unchanged.
     */
    private val loadGeneration = AtomicInteger(0)

    /**
     * Runs synchronously on the caller's thread. It may also queue binary rewrites through the
     * JSON fallback. A kind with no readable file leaves its store untouched. The movie and series
     * keys default to the live key.
     */
    fun loadAll(context: Context, key: String, movieKey: String = key, seriesKey: String = key) {
        loadLive(context, key)?.let { LivePreloadStore.cache[key] = it }
        loadMovies(context, movieKey)?.let { MoviePreloadStore.cache[movieKey] = it }
        loadSeries(context, seriesKey)?.let { SeriesPreloadStore.cache[seriesKey] = it }
    }

    fun loadAllAsync(
        context: Context,
        key: String,
        movieKey: String = key,
        seriesKey: String = key,
        onLoaded: () -> Unit
    ) {
        // Each loader posts finish to the main thread, and onLoaded fires when the third one
        // arrives, whether or not any file existed. If invalidatePendingLoads runs first, the
        // stale loaders drop finish and onLoaded is never called.
        val remaining = AtomicInteger(3)
        val finish = {
            if (remaining.decrementAndGet() == 0) {
                onLoaded()
            }
        }
        loadLiveAsync(context, key, finish)
        loadMoviesAsync(context, movieKey, finish)
        loadSeriesAsync(context, seriesKey, finish)
    }

    /**
     * Only the first caller for a key submits a read. Later callers attach to that read until its
     * callbacks are taken.
     */
    fun loadLiveAsync(context: Context, key: String, onLoaded: () -> Unit = {}) {
        val appContext = context.applicationContext
        // Even when the key is already in memory, the callback is posted rather than called
        // directly, so onLoaded always runs on the main thread after this method returns.
        if (LivePreloadStore.cache.containsKey(key)) {
            Handler(Looper.getMainLooper()).post { onLoaded() }
            return
        }
        // Records the callback and reports whether it is the only waiter. For example, two calls
        // for key "a" before the read ends see list sizes 1 and 2. Only the first submits a read,
        // and both callbacks run when it finishes.
        val shouldStart = synchronized(liveLoadCallbacks) {
            liveLoadCallbacks.getOrPut(key) { mutableListOf() }.add(onLoaded)
            liveLoadCallbacks[key]?.size == 1
        }
        if (!shouldStart) return
        val generation = loadGeneration.get()
        liveReadExecutor.execute {
            val value = loadLive(appContext, key)
            // A null result (no file, or both formats unreadable) still runs the waiting
            // callbacks. Callers must check the store rather than assume a hit.
            if (generation == loadGeneration.get() && value != null) {
                LivePreloadStore.cache[key] = value
            }
            // The callback list is removed before posting, so a call arriving after this point
            // starts a new read instead of attaching to a finished one. A stale read leaves the
            // list alone: after invalidatePendingLoads it belongs to a newer read of the key.
            val callbacks = synchronized(liveLoadCallbacks) {
                if (generation == loadGeneration.get()) liveLoadCallbacks.remove(key).orEmpty() else emptyList()
            }
            // The generation is checked again on the main thread, because invalidation can happen
            // between posting and running. runCatching keeps one throwing callback from skipping
            // the rest.
            Handler(Looper.getMainLooper()).post {
                if (generation == loadGeneration.get()) {
                    callbacks.forEach { callback -> runCatching { callback() } }
                }
            }
        }
    }

    /**
     * Follows the same flow as loadLiveAsync, using the movie store, the movie callback map and
     * the movie reader thread. Unlike the live loader, onLoaded has no default.
     */
    fun loadMoviesAsync(context: Context, key: String, onLoaded: () -> Unit) {
        val appContext = context.applicationContext
        if (MoviePreloadStore.cache.containsKey(key)) {
            Handler(Looper.getMainLooper()).post { onLoaded() }
            return
        }
        val shouldStart = synchronized(movieLoadCallbacks) {
            movieLoadCallbacks.getOrPut(key) { mutableListOf() }.add(onLoaded)
            movieLoadCallbacks[key]?.size == 1
        }
        if (!shouldStart) return
        val generation = loadGeneration.get()
        movieReadExecutor.execute {
            val value = loadMovies(appContext, key)
            if (generation == loadGeneration.get() && value != null) {
                MoviePreloadStore.cache[key] = value
            }
            // As in loadLiveAsync, the list is taken before posting, and only by a read whose
            // generation is current.
            val callbacks = synchronized(movieLoadCallbacks) {
                if (generation == loadGeneration.get()) movieLoadCallbacks.remove(key).orEmpty() else emptyList()
            }
            Handler(Looper.getMainLooper()).post {
                if (generation == loadGeneration.get()) {
                    callbacks.forEach { callback -> runCatching { callback() } }
                }
            }
        }
    }

    /**
     * Follows the same flow as loadLiveAsync, using the series store, the series callback map and
     * the series reader thread.
     */
    fun loadSeriesAsync(context: Context, key: String, onLoaded: () -> Unit) {
        val appContext = context.applicationContext
        if (SeriesPreloadStore.cache.containsKey(key)) {
            Handler(Looper.getMainLooper()).post { onLoaded() }
            return
        }
        val shouldStart = synchronized(seriesLoadCallbacks) {
            seriesLoadCallbacks.getOrPut(key) { mutableListOf() }.add(onLoaded)
            seriesLoadCallbacks[key]?.size == 1
        }
        if (!shouldStart) return
        val generation = loadGeneration.get()
        seriesReadExecutor.execute {
            val value = loadSeries(appContext, key)
            if (generation == loadGeneration.get() && value != null) {
                SeriesPreloadStore.cache[key] = value
            }
            val callbacks = synchronized(seriesLoadCallbacks) {
                if (generation == loadGeneration.get()) seriesLoadCallbacks.remove(key).orEmpty() else emptyList()
            }
            Handler(Looper.getMainLooper()).post {
                if (generation == loadGeneration.get()) {
                    callbacks.forEach { callback -> runCatching { callback() } }
                }
            }
        }
    }

    // Loads started before this call neither fill the stores nor run their callbacks.
    fun invalidatePendingLoads() {
        // The counter is incremented before the maps are cleared. A read finishing in between
        // already sees the new generation, so it neither takes a list nor fills a store.
        loadGeneration.incrementAndGet()
        // Dropping the lists discards the callbacks of stale reads. The next call for a key finds
        // no list and starts a fresh read. Values already in the preload stores are not removed.
        synchronized(liveLoadCallbacks) { liveLoadCallbacks.clear() }
        synchronized(movieLoadCallbacks) { movieLoadCallbacks.clear() }
        synchronized(seriesLoadCallbacks) { seriesLoadCallbacks.clear() }
    }

    /**
     * Queues the binary write and then the JSON write on their two executors and returns at once.
     * The two files finish in no fixed order, and LivePreloadStore is not touched.
     */
    fun saveLive(context: Context, key: String, value: LivePreloadStore.CachedLive) {
        writeLiveFast(context, key, value)
        write(context, key, "live.json", value)
    }

    fun saveMovies(context: Context, key: String, value: MoviePreloadStore.CachedMovies) {
        writeMoviesFast(context, key, value)
        write(context, key, "movies.json", value)
    }

    fun saveSeries(context: Context, key: String, value: SeriesPreloadStore.CachedSeries) {
        writeSeriesFast(context, key, value)
        write(context, key, "series.json", value)
    }

    /**
     * Deletes the key's whole directory on the caller's thread and passes the same key to
     * AudienceIndexStore.clear.
     */
    fun clear(context: Context, key: String) {
        serverDir(context, key).deleteRecursively()
        AudienceIndexStore.clear(context, key)
    }

    fun clearAll(context: Context) {
        // Removes the directory of every key at once, because they all sit under CACHE_DIR.
        File(context.filesDir, CACHE_DIR).deleteRecursively()
        AudienceIndexStore.clearAll(context)
    }

    /**
     * If the binary file is missing or unreadable, the result is null and live.json is tried.
     * prepareIndexes runs on either path before returning, so on async loads it runs on the reader
     * thread.
     */
    private fun loadLive(context: Context, key: String): LivePreloadStore.CachedLive? =
        loadLiveFast(context, key)?.also { it.prepareIndexes() }
            ?: read<LivePreloadStore.CachedLive>(context, key, "live.json", object : TypeToken<LivePreloadStore.CachedLive>() {}.type)
                ?.also {
                    it.prepareIndexes()
                    // Rebuilds live.fast from the JSON copy, so the next load takes the binary
                    // path.
                    writeLiveFast(context, key, it)
                }

    /**
     * Uses the same order as loadLive: movies.fast first, then movies.json with a queued binary
     * rewrite on success.
     */
    private fun loadMovies(context: Context, key: String): MoviePreloadStore.CachedMovies? =
        loadMoviesFast(context, key)?.also { it.prepareIndexes() }
            ?: read<MoviePreloadStore.CachedMovies>(context, key, "movies.json", object : TypeToken<MoviePreloadStore.CachedMovies>() {}.type)
                ?.also {
                    it.prepareIndexes()
                    writeMoviesFast(context, key, it)
                }

    /**
     * Uses the same order as loadLive: series.fast first, then series.json with a queued binary
     * rewrite on success.
     */
    private fun loadSeries(context: Context, key: String): SeriesPreloadStore.CachedSeries? =
        loadSeriesFast(context, key)?.also { it.prepareIndexes() }
            ?: read<SeriesPreloadStore.CachedSeries>(context, key, "series.json", object : TypeToken<SeriesPreloadStore.CachedSeries>() {}.type)
                ?.also {
                    it.prepareIndexes()
                    writeSeriesFast(context, key, it)
                }

    /**
     * Reads a version int, the categories, a channel count, then five untagged fields per channel
     * in the order writeLiveFast writes them. Any exception (short file, wrong version or
     * out-of-range count) becomes null through runCatching.
     */
    private fun loadLiveFast(context: Context, key: String): LivePreloadStore.CachedLive? = runCatching {
        val file = File(serverDir(context, key), "live.fast")
        // return@runCatching leaves only the lambda, so a missing file yields null without an
        // exception.
        if (!file.exists()) return@runCatching null
        DataInputStream(BufferedInputStream(file.inputStream(), FAST_READ_BUFFER_BYTES)).use { input ->
            require(input.readInt() == FAST_CACHE_VERSION)
            val categories = input.readCategories()
            // The count is checked to lie in 0..MAX_CACHE_ITEMS before it is used as the list
            // capacity, so a corrupt value cannot request a huge array.
            val count = input.readSafeCount()
            val channels = ArrayList<LiveChannel>(count).apply {
                repeat(count) {
                    add(
                        LiveChannel(
                            name = input.readNullableString(),
                            stream_id = input.readNullableInt(),
                            stream_icon = input.readNullableString(),
                            epg_channel_id = input.readNullableString(),
                            category_id = input.readNullableString()
                        )
                    )
                }
            }
            LivePreloadStore.CachedLive(categories, channels)
        }
    }.getOrNull()

    /**
     * Each item has 22 positional fields, all strings except series_id. The order must match
     * writeSeriesFast exactly, because nothing in the file names a field. Changing the layout on
     * both sides together with FAST_CACHE_VERSION makes old files fail the version check and fall
     * back to JSON.
     */
    private fun loadSeriesFast(context: Context, key: String): SeriesPreloadStore.CachedSeries? = runCatching {
        val file = File(serverDir(context, key), "series.fast")
        if (!file.exists()) return@runCatching null
        DataInputStream(BufferedInputStream(file.inputStream(), FAST_READ_BUFFER_BYTES)).use { input ->
            require(input.readInt() == FAST_CACHE_VERSION)
            val categories = input.readCategories()
            val count = input.readSafeCount()
            val series = ArrayList<SeriesItem>(count).apply {
                repeat(count) {
                    add(
                        SeriesItem(
                            name = input.readNullableString(),
                            series_id = input.readNullableInt(),
                            cover = input.readNullableString(),
                            cover_big = input.readNullableString(),
                            movie_image = input.readNullableString(),
                            poster_path = input.readNullableString(),
                            backdrop_path = input.readNullableString(),
                            image = input.readNullableString(),
                            poster = input.readNullableString(),
                            poster_url = input.readNullableString(),
                            thumbnail = input.readNullableString(),
                            thumb = input.readNullableString(),
                            cover_image = input.readNullableString(),
                            cover_url = input.readNullableString(),
                            logo = input.readNullableString(),
                            icon = input.readNullableString(),
                            series_icon = input.readNullableString(),
                            tmdb = input.readNullableString(),
                            tmdb_id = input.readNullableString(),
                            category_id = input.readNullableString(),
                            rating = input.readNullableString(),
                            last_modified = input.readNullableString()
                        )
                    )
                }
            }
            SeriesPreloadStore.CachedSeries(categories, series)
        }
    }.getOrNull()

    /**
     * Each item has 23 positional fields, all strings except stream_id. The order must match
     * writeMoviesFast exactly, because a shift would put values into the wrong fields without any
     * error.
     */
    private fun loadMoviesFast(context: Context, key: String): MoviePreloadStore.CachedMovies? = runCatching {
        val file = File(serverDir(context, key), "movies.fast")
        if (!file.exists()) return@runCatching null
        DataInputStream(BufferedInputStream(file.inputStream(), FAST_READ_BUFFER_BYTES)).use { input ->
            require(input.readInt() == FAST_CACHE_VERSION)
            val categories = input.readCategories()
            val count = input.readSafeCount()
            val movies = ArrayList<MovieItem>(count).apply {
                repeat(count) {
                    add(
                        MovieItem(
                            name = input.readNullableString(),
                            stream_id = input.readNullableInt(),
                            stream_icon = input.readNullableString(),
                            category_id = input.readNullableString(),
                            container_extension = input.readNullableString(),
                            rating = input.readNullableString(),
                            added = input.readNullableString(),
                            movie_image = input.readNullableString(),
                            cover = input.readNullableString(),
                            cover_big = input.readNullableString(),
                            image = input.readNullableString(),
                            poster = input.readNullableString(),
                            poster_url = input.readNullableString(),
                            thumbnail = input.readNullableString(),
                            thumb = input.readNullableString(),
                            cover_image = input.readNullableString(),
                            cover_url = input.readNullableString(),
                            logo = input.readNullableString(),
                            icon = input.readNullableString(),
                            movie_icon = input.readNullableString(),
                            backdrop_path = input.readNullableString(),
                            tmdb = input.readNullableString(),
                            tmdb_id = input.readNullableString()
                        )
                    )
                }
            }
            MoviePreloadStore.CachedMovies(categories, movies)
        }
    }.getOrNull()

    /**
     * The lambda runs later on fastIoExecutor and reads value.categories and allChannels there, so
     * the value should not be changed after it is handed in.
     */
    private fun writeLiveFast(context: Context, key: String, value: LivePreloadStore.CachedLive) {
        writeFast(context, key, "live.fast") { output ->
            output.writeInt(FAST_CACHE_VERSION)
            output.writeCategories(value.categories)
            output.writeInt(value.allChannels.size)
            value.allChannels.forEach { item ->
                output.writeNullableString(item.name)
                output.writeNullableInt(item.stream_id)
                output.writeNullableString(item.stream_icon)
                output.writeNullableString(item.epg_channel_id)
                output.writeNullableString(item.category_id)
            }
        }
    }

    /**
     * Writes fields in the same order loadSeriesFast reads them, after the version, categories and
     * item count.
     */
    private fun writeSeriesFast(context: Context, key: String, value: SeriesPreloadStore.CachedSeries) {
        writeFast(context, key, "series.fast") { output ->
            output.writeInt(FAST_CACHE_VERSION)
            output.writeCategories(value.categories)
            output.writeInt(value.series.size)
            value.series.forEach { item ->
                output.writeNullableString(item.name)
                output.writeNullableInt(item.series_id)
                output.writeNullableString(item.cover)
                output.writeNullableString(item.cover_big)
                output.writeNullableString(item.movie_image)
                output.writeNullableString(item.poster_path)
                output.writeNullableString(item.backdrop_path)
                output.writeNullableString(item.image)
                output.writeNullableString(item.poster)
                output.writeNullableString(item.poster_url)
                output.writeNullableString(item.thumbnail)
                output.writeNullableString(item.thumb)
                output.writeNullableString(item.cover_image)
                output.writeNullableString(item.cover_url)
                output.writeNullableString(item.logo)
                output.writeNullableString(item.icon)
                output.writeNullableString(item.series_icon)
                output.writeNullableString(item.tmdb)
                output.writeNullableString(item.tmdb_id)
                output.writeNullableString(item.category_id)
                output.writeNullableString(item.rating)
                output.writeNullableString(item.last_modified)
            }
        }
    }

    /**
     * Writes fields in the same order loadMoviesFast reads them, after the version, categories and
     * item count.
     */
    private fun writeMoviesFast(context: Context, key: String, value: MoviePreloadStore.CachedMovies) {
        writeFast(context, key, "movies.fast") { output ->
            output.writeInt(FAST_CACHE_VERSION)
            output.writeCategories(value.categories)
            output.writeInt(value.movies.size)
            value.movies.forEach { item ->
                output.writeNullableString(item.name)
                output.writeNullableInt(item.stream_id)
                output.writeNullableString(item.stream_icon)
                output.writeNullableString(item.category_id)
                output.writeNullableString(item.container_extension)
                output.writeNullableString(item.rating)
                output.writeNullableString(item.added)
                output.writeNullableString(item.movie_image)
                output.writeNullableString(item.cover)
                output.writeNullableString(item.cover_big)
                output.writeNullableString(item.image)
                output.writeNullableString(item.poster)
                output.writeNullableString(item.poster_url)
                output.writeNullableString(item.thumbnail)
                output.writeNullableString(item.thumb)
                output.writeNullableString(item.cover_image)
                output.writeNullableString(item.cover_url)
                output.writeNullableString(item.logo)
                output.writeNullableString(item.icon)
                output.writeNullableString(item.movie_icon)
                output.writeNullableString(item.backdrop_path)
                output.writeNullableString(item.tmdb)
                output.writeNullableString(item.tmdb_id)
            }
        }
    }

    /**
     * Writes the whole payload to a ".tmp" sibling first and replaces the target only after the
     * stream has closed. Any exception is swallowed inside runCatching.
     */
    private fun writeFast(context: Context, key: String, fileName: String, block: (DataOutputStream) -> Unit) {
        val appContext = context.applicationContext
        fastIoExecutor.execute {
            runCatching {
                val dir = serverDir(appContext, key)
                dir.mkdirs()
                val target = File(dir, fileName)
                val temp = File(dir, "$fileName.tmp")
                DataOutputStream(BufferedOutputStream(temp.outputStream())).use { output -> block(output) }
                // The old target is removed before the rename. Until the rename lands, a
                // concurrent fast read finds no file and falls back to JSON. If the rename fails,
                // the temp file is copied over and then deleted.
                if (target.exists()) target.delete()
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }
            }
        }
    }

    /**
     * Writes a count followed by an id and name pair per category, matching readCategories.
     */
    private fun DataOutputStream.writeCategories(categories: List<Category>) {
        writeInt(categories.size)
        categories.forEach { category ->
            writeNullableString(category.category_id)
            writeNullableString(category.category_name)
        }
    }

    private fun DataInputStream.readCategories(): List<Category> {
        val count = readSafeCount()
        return ArrayList<Category>(count).apply {
            repeat(count) {
                // A null id or name comes back as "", so categories written with nulls do not
                // round-trip exactly.
                add(Category(readNullableString() ?: "", readNullableString() ?: ""))
            }
        }
    }

    /**
     * Rejects negative counts and counts above 250,000. For example, a corrupt value of -1 or
     * 1,000,000 throws IllegalArgumentException, which the fast loader's runCatching turns into
     * null.
     */
    private fun DataInputStream.readSafeCount(): Int =
        readInt().also { require(it in 0..MAX_CACHE_ITEMS) }

    /**
     * A presence byte comes first, then the 4-byte int only when present. A null costs 1 byte and
     * 42 costs 5.
     */
    private fun DataOutputStream.writeNullableInt(value: Int?) {
        writeBoolean(value != null)
        if (value != null) writeInt(value)
    }

    private fun DataInputStream.readNullableInt(): Int? = if (readBoolean()) readInt() else null

    /**
     * A length of -1 marks null, while "" writes length 0 and no bytes, so the two stay distinct.
     * The length counts UTF-8 bytes, not characters: "é" writes 2.
     */
    private fun DataOutputStream.writeNullableString(value: String?) {
        if (value == null) {
            writeInt(-1)
        } else {
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeInt(bytes.size)
            write(bytes)
        }
    }

    private fun DataInputStream.readNullableString(): String? {
        val size = readInt()
        if (size < 0) return null
        // The size is checked before allocating, which caps a single string at 2 MiB. readFully
        // throws EOFException if the file ends early.
        require(size <= MAX_STRING_BYTES)
        val bytes = ByteArray(size)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Returns null for a missing file and for any read or parse exception, which makes a damaged
     * JSON file count as no cache.
     */
    private inline fun <reified T> read(context: Context, key: String, fileName: String, type: Type): T? = try {
        val file = File(serverDir(context, key), fileName)
        if (!file.exists()) null else file.bufferedReader().use { reader -> gson.fromJson(reader, type) }
    } catch (_: Exception) {
        null
    }

    /**
     * Overwrites the file in place on ioExecutor. Exceptions are dropped, so callers get no signal
     * that a save failed.
     */
    private fun write(context: Context, key: String, fileName: String, value: Any) {
        val appContext = context.applicationContext
        ioExecutor.execute {
            try {
                val dir = serverDir(appContext, key)
                if (!dir.exists()) dir.mkdirs()
                File(dir, fileName).writeText(gson.toJson(value))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every file of a key sits in one directory, which lets clear drop all its formats with a
     * single recursive delete.
     */
    private fun serverDir(context: Context, key: String) =
        File(context.filesDir, "$CACHE_DIR/${safeKey(key)}")

    /**
     * URL_SAFE uses '-' and '_' instead of '+' and '/', so the encoded key never contains a path
     * separator. NO_WRAP keeps it on one line. Because Base64 is reversible, distinct keys get
     * distinct directories.
     */
    private fun safeKey(key: String): String =
        Base64.encodeToString(key.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * Stored as the first int of every ".fast" file. Readers reject any other value and fall back
     * to JSON.
     */
    private const val FAST_CACHE_VERSION = 1
    /**
     * 128 KiB (131,072 bytes) of read buffering per binary file.
     */
    private const val FAST_READ_BUFFER_BYTES = 128 * 1024
    private const val MAX_CACHE_ITEMS = 250_000
    /**
     * 2 MiB (2,097,152 bytes), the largest encoded string readNullableString accepts.
     */
    private const val MAX_STRING_BYTES = 2 * 1024 * 1024
}
