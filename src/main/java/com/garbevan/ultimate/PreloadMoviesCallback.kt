/*
 * Receives the full movie list for one login and builds the cached movie catalog from it. An error
 * status or a null body reports 70 percent and ends with onDone(false). Otherwise the work moves
 * to catalogProcessExecutor, which normalizes, deduplicates, sorts and indexes the movies, then
 * stores the result in memory and on disk and builds the audience caches. Completion of that last
 * step goes through MoviesSyncedCallback. Results from an outdated preload are dropped, checked
 * both before and after the indexing.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PreloadMoviesCallback(
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit,
    private val login: ContentPreloadManager.LoginData,
    private val categories: List<Category>,
    private val key: String,
    private val context: Context,
    private val allCategories: List<Category>
) : Callback<List<MovieItem>> {

    override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
        val movies = response.body()
        // Unlike the live steps, this failure path dispatches no ready callbacks; it only reports
        // progress and calls onDone(false).
        if (!response.isSuccessful || movies == null) {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
            onDone(false)
            return
        }

        // Marks the start so that the log line after caching can report how long the indexing
        // took.
        val startedAt = SystemClock.elapsedRealtime()
        // Normalizing, sorting and indexing run on the executor rather than on the callback
        // thread.
        ContentPreloadManager.catalogProcessExecutor.execute {
            try {
                // A newer preload may have started; drop this result if so.
                if (!ContentPreloadManager.isLatestPreload(login)) {
                    ContentPreloadManager.discardObsoletePreload(login)
                    return@execute
                }

                // Keyed by movieKey with insertion order kept. putIfAbsent keeps the first item
                // seen for a key. For example, if two items share a key, the second is dropped.
                val allMovies = LinkedHashMap<String, MovieItem>(movies.size)
                movies.forEachIndexed { index, item ->
                    val normalizedItem = ContentPreloadManager.normalizeMovieImageUrls(
                        item,
                        login.baseUrl
                    )
                    allMovies.putIfAbsent(ContentPreloadManager.movieKey(normalizedItem), normalizedItem)
                    // Called once per item with the 1-based count, the total and the bounds 53 and
                    // 61; the fixed step after the loop reports 61.
                    ContentPreloadManager.notifyBatchProgress(
                        showProgress,
                        index + 1,
                        movies.size,
                        53,
                        61,
                        "Preparando filmes"
                    )
                }
                ContentPreloadManager.notifyProgressIfVisible(showProgress, 61, "Organizando filmes")
                // sortedWith is stable, so movies whose names compare equal keep their first-seen
                // order.
                val sortedMovies = allMovies.values.sortedWith(MovieNameComparator())

                val mergedMovies = MoviePreloadStore.CachedMovies(categories, sortedMovies)
                // The indexes are prepared before the catalog is placed in the cache, so readers
                // never get an unindexed instance.
                mergedMovies.prepareIndexes()

                // Indexing can take a while and a newer preload may have started in the meantime,
                // so staleness is checked again before anything is written. In that case this
                // returns without calling onDone.
                if (!ContentPreloadManager.isLatestPreload(login)) {
                    ContentPreloadManager.discardObsoletePreload(login)
                    return@execute
                }
                // The memory cache is written before the disk cache and before listeners are
                // notified for this key.
                MoviePreloadStore.cache[key] = mergedMovies
                ContentDiskCache.saveMovies(context, key, mergedMovies)
                ContentPreloadManager.notifyMovieCatalogUpdated(key)
                Log.i("ContentPreload", "Movie catalog indexed in ${SystemClock.elapsedRealtime() - startedAt} ms")
                // The full category list and the sorted movies feed the audience caches. The false
                // argument is passed as is, and MoviesSyncedCallback calls onDone(true) when this
                // step completes.
                ContentPreloadManager.buildAudienceMovieCachesAsync(
                    context,
                    login,
                    allCategories,
                    sortedMovies,
                    MoviesSyncedCallback(showProgress, onDone),
                    false,
                    showProgress
                )
            } catch (error: Throwable) {
                Log.e("ContentPreload", "Movie catalog indexing failed", error)
                // onDone(false) is posted to mainHandler because this code runs on the executor
                // thread.
                ContentPreloadManager.mainHandler.post {
                    onDone(false)
                }
            }
        }
    }

    /**
     * A transport failure reports the same 70 percent "unavailable" state as a bad response.
     */
    override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes indisponiveis")
        onDone(false)
    }
}
