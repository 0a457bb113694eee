/*
 * Turns the series stream list into an indexed series cache under key, using categories that were
 * fetched beforehand and passed in. The response is processed on catalogProcessExecutor in the
 * same stages as the movie catalog: image URLs are normalized against login.baseUrl, entries are
 * deduplicated by seriesKey, sorted with seriesComparator and indexed. isLatestPreload is checked
 * at the start, every 256 items and before storing. A surviving result is written to memory, to
 * disk and to the series panel cache; audience caches are then built, and only their completion
 * calls onDone(true). Network errors, null bodies and processing exceptions call onDone(false),
 * with progress 99 reported before the call for the network errors and null bodies.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.SeriesItem
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * categories is not filtered here; the list the caller passes becomes both the cached category
 * list and the audience categories.
 */
internal class SeriesResponseCallback(
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit,
    private val categories: List<Category>,
    private val key: String,
    private val context: Context
) : Callback<List<SeriesItem>> {
    override fun onResponse(
        call: Call<List<SeriesItem>>,
        response: Response<List<SeriesItem>>
    ) {
        val series = response.body()
        if (response.isSuccessful && series != null) {
            // This is taken before queuing, so the logged time covers the wait in the executor
            // plus the indexing.
            val startedAt = SystemClock.elapsedRealtime()
            ContentPreloadManager.catalogProcessExecutor.execute {
                try {
                    if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                    // putIfAbsent keeps the first item for each seriesKey and drops any later
                    // duplicate; since sorting follows, this insertion order is not kept.
                    val safeSeries = LinkedHashMap<String, SeriesItem>(series.size).apply {
                        series.forEachIndexed { index, item ->
                            // Every 256 items, stop if a newer preload has replaced this one
                            if (index % 256 == 0) {
                                if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                            }
                            val normalized = ContentPreloadManager.normalizeSeriesImageUrls(item, login.baseUrl)
                            putIfAbsent(
                                ContentPreloadManager.seriesKey(normalized),
                                normalized
                            )
                            // Reports index + 1 out of series.size with the bounds 85 and 91. With
                            // 512 items, the last call passes 512 of 512, before the fixed 92
                            // below.
                            ContentPreloadManager.notifyBatchProgress(
                                showProgress,
                                index + 1,
                                series.size,
                                85,
                                91,
                                "Preparando series"
                            )
                        }
                    }
                    ContentPreloadManager.notifyProgressIfVisible(
                        showProgress,
                        92,
                        "Organizando series"
                    )
                    val sortedSeries = safeSeries.values.sortedWith(seriesComparator())
                    val cached = SeriesPreloadStore.CachedSeries(categories, sortedSeries)
                        .also { it.prepareIndexes() }
                    // This is the last staleness check; after it the new catalog is stored, so a
                    // superseded run never replaces a newer cache.
                    if (!ContentPreloadManager.isLatestPreload(login)) return@execute ContentPreloadManager.discardObsoletePreload(login)
                    SeriesPreloadStore.cache[key] = cached
                    ContentDiskCache.saveSeries(context, key, cached)
                    // This step adds the panel cache save; no catalog-updated notification is sent
                    // on this path.
                    ContentPreloadManager.saveSeriesPanelCache(login, cached)
                    Log.i("ContentPreload", "Series catalog indexed in ${SystemClock.elapsedRealtime() - startedAt} ms")
                    ContentPreloadManager.buildAudienceSeriesCachesAsync(
                        context = context,
                        login = login,
                        categories = categories,
                        series = sortedSeries,
                        onDone = {
                            ContentPreloadManager.notifyProgressIfVisible(
                                showProgress,
                                99,
                                "Series sincronizadas"
                            )
                            onDone(true)
                        },
                        reuseStoredIndex = false,
                        showProgress = showProgress
                    )
                } catch (error: Throwable) {
                    Log.e("ContentPreload", "Series catalog indexing failed", error)
                    // Reported through mainHandler because this code runs on the executor thread.
                    ContentPreloadManager.mainHandler.post { onDone(false) }
                }
            }
        } else {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 99, "Series indisponiveis")
            onDone(false)
        }
    }

    override fun onFailure(
        call: Call<List<SeriesItem>>,
        t: Throwable
    ) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 99, "Series indisponiveis")
        onDone(false)
    }
}

/** Series by name, ignoring case and surrounding spaces, as MovieNameComparator orders movies. */
internal fun seriesComparator(): Comparator<SeriesItem> =
    compareBy { it.name.orEmpty().lowercase(Locale.ROOT).trim() }
