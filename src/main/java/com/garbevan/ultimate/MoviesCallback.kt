/*
 * Fetches the VOD catalog in two requests, categories and then all movie streams, and turns the
 * result into an indexed cache under key, kept both in memory and on disk. The heavy work runs on
 * ContentPreloadManager.catalogProcessExecutor: image URLs are normalized, duplicates are removed,
 * items are sorted and indexes are built. Repeated isLatestPreload checks stop a superseded run
 * instead of letting it overwrite newer data. Only the completion of the audience cache build
 * reports onDone(true); every network or processing failure ends with onDone(false).
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MoviesCallback(
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit,
    private val api: XtreamApi,
    private val key: String,
    private val context: Context
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        val movieCategories = response.body()
        if (response.isSuccessful && movieCategories != null) {
            // Categories for which isAdultText returns true are removed, and the remaining list is
            // what CachedMovies stores.
            val safeCategories = movieCategories.filterNot { ContentPreloadManager.isAdultText(it.category_name) }
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 40, "Baixando filmes")
            api.getVodStreams(login.username, login.password).enqueue(
                object : Callback<List<MovieItem>> {
                    override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                        val movies = response.body()
                        if (response.isSuccessful && movies != null) {
                            // This is taken before the task is queued, so the logged duration
                            // includes time spent waiting behind other executor work as well as
                            // the indexing itself.
                            val startedAt = SystemClock.elapsedRealtime()
                            ContentPreloadManager.catalogProcessExecutor.execute {
                                try {
                                    if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                                    // The map is sized to movies.size up front. putIfAbsent keeps
                                    // the first item for each movieKey, so if three entries share
                                    // a key, only the earliest one survives.
                                    val safeMovies = LinkedHashMap<String, MovieItem>(movies.size).apply {
                                        movies.forEachIndexed { index, movie ->
                                            // Every 256 items, stop if a newer preload has replaced this one
                                            if (index % 256 == 0) {
                                                // The check runs at indices 0, 256, 512 and so on,
                                                // so a list of 1000 movies is checked four times.
                                                // The labelled return leaves the executor lambda
                                                // from inside forEachIndexed and apply because both
                                                // of those are inline.
                                                if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                                            }
                                            val normalized = ContentPreloadManager.normalizeMovieImageUrls(movie, login.baseUrl)
                                            putIfAbsent(
                                                ContentPreloadManager.movieKey(normalized),
                                                normalized
                                            )
                                            // Passes the completed count, index + 1, so the last
                                            // item reports exactly movies.size, together with the
                                            // 53 and 61 bounds. The fixed 61 sent next matches the
                                            // upper bound.
                                            ContentPreloadManager.notifyBatchProgress(
                                                showProgress,
                                                index + 1,
                                                movies.size,
                                                53,
                                                61,
                                                "Preparando filmes"
                                            )
                                        }
                                    }
                                    ContentPreloadManager.notifyProgressIfVisible(
                                        showProgress,
                                        61,
                                        "Organizando filmes"
                                    )
                                    // Sorting follows deduplication, so the first-seen order kept
                                    // by the LinkedHashMap does not carry into the cache;
                                    // MovieNameComparator alone decides the order.
                                    val sortedMovies = safeMovies.values.sortedWith(MovieNameComparator())
                                    val cached = MoviePreloadStore.CachedMovies(safeCategories, sortedMovies)
                                        .also { it.prepareIndexes() }
                                    // Checked again after sorting and indexing, which can be slow,
                                    // so a preload replaced in the meantime never writes to the
                                    // memory or disk cache.
                                    if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                                    // The memory cache is set first, then the disk copy, then
                                    // listeners are notified, so a listener reading
                                    // MoviePreloadStore.cache at that point finds the new catalog.
                                    MoviePreloadStore.cache[key] = cached
                                    ContentDiskCache.saveMovies(context, key, cached)
                                    ContentPreloadManager.notifyMovieCatalogUpdated(key)
                                    Log.i("ContentPreload", "Movie catalog indexed in ${SystemClock.elapsedRealtime() - startedAt} ms")
                                    // onDone(true) is reached only through this completion
                                    // callback, after progress 70 is reported.
                                    ContentPreloadManager.buildAudienceMovieCachesAsync(
                                        context = context,
                                        login = login,
                                        categories = movieCategories,
                                        movies = sortedMovies,
                                        onDone = {
                                            ContentPreloadManager.notifyProgressIfVisible(
                                                showProgress,
                                                70,
                                                "Filmes sincronizados"
                                            )
                                            onDone(true)
                                        },
                                        reuseStoredIndex = false,
                                        showProgress = showProgress
                                    )
                                } catch (error: Throwable) {
                                    // Any exception thrown during indexing or caching is logged
                                    // and reported as false, posted through mainHandler because
                                    // this code runs on the executor thread.
                                    Log.e("ContentPreload", "Movie catalog indexing failed", error)
                                    ContentPreloadManager.mainHandler.post { onDone(false) }
                                }
                            }
                        } else {
                            ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
                            onDone(false)
                        }
                    }

                    override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                        ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
                        onDone(false)
                    }
                }
            )
        } else {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
            onDone(false)
        }
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
        onDone(false)
    }
}
