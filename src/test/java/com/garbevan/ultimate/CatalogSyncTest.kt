/*
 * Runs the catalog sync end to end against the test IPTV server. ContentPreloadManager fetches
 * live, movie and series lists, reports SyncState to listeners, fills the three preload stores and
 * writes ContentDiskCache files that a later start reads back. Every test starts with
 * SavedLogin.save. It restarts the server, clears the memory stores and pending disk loads, and
 * rewrites login and DNS preferences, so no test depends on another's leftovers. Further cases
 * cover server-switch readiness, failover from a dead first DNS, refusal on every DNS, and the
 * disk formats with their JSON fallback.
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.SeriesItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Catalog sync from the IPTV stand-in, DNS failover, disk cache, app-open restore. */
@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val key = "TESTE|http://dns1.example/|user"
    private val movieKey = "$key|movies_full_stable_v10_clean_cover_cache"
    private val seriesKey = "$key|series_full_stable_v2_server_categories"

    @Test
    fun syncLoadsLiveMoviesSeriesWithProgressAndAppOpenRestoresFromDisk() {
        SavedLogin.save(context)
        val states = mutableListOf<ContentPreloadManager.SyncState>()
        // The listener keeps every state in arrival order, so the assertions below can check both
        // the sequence of progress values and which stage messages appeared.
        ContentPreloadManager.addListener(object : ContentPreloadManager.Listener {
            override fun onSyncStateChanged(state: ContentPreloadManager.SyncState) { states += state }
        })
        ContentPreloadManager.forcePreloadForActiveServer(context)
        // The sync is finished only when the last reported message is the final one. Earlier
        // states may also carry messages, so waiting on any message would end too soon.
        idleUntil { states.last().message == "Conteúdo sincronizado" }

        val progress = states.filter { it.running }.map { it.progress }
        // Progress of running states must never go back. A list is unchanged by sorting only if it
        // never drops, so 10, 40, 30 would fail here.
        assertEquals(progress.sorted(), progress)
        val messages = states.map { it.message }
        listOf("Recebendo canais", "Canais sincronizados", "Recebendo filmes", "Filmes sincronizados", "Series sincronizadas")
            .forEach { assertTrue(it, it in messages) }
        // Deduplicated by id, sorted by name; no channel of an unknown category; adult names left out
        val live = LivePreloadStore.cache.getValue(key)
        // Ids come in name order, not number order, and each appears once even if the server lists
        // it twice.
        assertEquals(listOf(103, 101, 106, 102, 105), live.allChannels.map { it.stream_id })
        assertEquals(4, live.categories.size)
        // Movies and series sorted by name; the adult-named movie category left out of the list
        val movies = MoviePreloadStore.cache.getValue(movieKey)
        // Compared as sets, because name order mixes the ids. The next line pins the first three
        // to check that order.
        assertEquals((201..225).toSet(), movies.movies.map { it.stream_id }.toSet())
        assertEquals(listOf(208, 222, 214), movies.movies.take(3).map { it.stream_id })
        assertEquals(listOf("10", "11", "13", "14"), movies.categories.map { it.category_id })
        val series = SeriesPreloadStore.cache.getValue(seriesKey)
        assertEquals(listOf(303, 302, 301), series.series.map { it.series_id })

        // Next start: memory is gone and the server refuses; live comes back from the disk cache
        SavedLogin.save(context, pass = "wrong")
        var ready = false
        // The callback marks the moment the live list is usable. Movies and series are checked
        // afterwards, once the manager reports "Pronto".
        ContentPreloadManager.syncForActiveServerOnAppOpen(context) { ready = true }
        idleUntil { ready }
        assertEquals(live.allChannels, LivePreloadStore.cache.getValue(key).allChannels)
        // Movies and series were saved too: the whole catalog comes back, and no new sync starts
        idleUntil { states.last().message == "Pronto" }
        // The nullable get is used, so a missing entry compares as null and fails as an assertion
        // with both values shown.
        assertEquals(movies, MoviePreloadStore.cache[movieKey])
        assertEquals(series, SeriesPreloadStore.cache[seriesKey])
    }

    @Test
    fun serverSwitchSignalsReadyOnceAndOnlyWhileItsAccountIsStillActive() {
        SavedLogin.save(context)
        var ready = 0
        // Counts callbacks rather than setting a flag, so a second announcement for the same
        // switch would show up as 2.
        ContentPreloadManager.syncForServerSwitch(context) { ready++ }
        idleUntil { ready == 1 }

        // Another account becomes active while the switch loads: its channels are not announced
        SavedLogin.save(context)
        ContentPreloadManager.syncForServerSwitch(context) { ready++ }
        // Changes the active user of server TESTE directly, and synchronously, while the second
        // switch is still loading. The loaded channels then belong to an account that is no longer
        // active.
        context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).edit().putString("TESTE_user", "other").commit()
        // First waits until the channels are cached. The always-true wait then drains the main
        // looper once more, so any pending ready callback would have run before the count is
        // checked.
        idleUntil { LivePreloadStore.cache.containsKey(key) }
        idleUntil { true }
        assertEquals(1, ready)
    }

    @Test
    fun deadFirstDnsFailsOverToTheNextAndSavesIt() {
        // The default DNS list puts the given url first and dns2 second, so the first address
        // fails and the second must be tried.
        SavedLogin.save(context, url = SavedLogin.DEAD_DNS)
        var failed: List<String>? = null
        ContentPreloadManager.refreshForActiveServer(context) { failed = it }
        // A longer timeout, because the connection to the dead address has to fail before failover
        // starts.
        idleUntil(30_000) { failed != null }

        // An empty list means every part synced on the second DNS.
        assertEquals(emptyList<String>(), failed)
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // The working DNS replaces the saved url of the server, so later syncs start from it.
        assertEquals("http://dns2.example/", prefs.getString("TESTE_url", null))
        // The cache key is built from the new DNS, so entries under the old key would not be found
        // here.
        assertEquals(5, LivePreloadStore.cache.getValue("TESTE|http://dns2.example/|user").allChannels.size)
    }

    @Test
    fun wrongPasswordOnEveryDnsReportsNoServerAccess() {
        SavedLogin.save(context, pass = "wrong")
        var failed: List<String>? = null
        ContentPreloadManager.refreshForActiveServer(context) { failed = it }
        idleUntil { failed != null }

        // A single failure label covers the whole server, and nothing is cached for it.
        assertEquals(listOf("acesso ao servidor"), failed)
        assertTrue(LivePreloadStore.cache.isEmpty())
    }

    @Test
    fun moviesAndSeriesSurviveTheDiskCacheInBothFormats() {
        SavedLogin.save(context)
        val categories = listOf(Category("10", "Lançamentos"))
        // Yields "v1", "v2", … in turn, so every string field gets a distinct value. A field
        // swapped, dropped or misread by either format breaks equality with the original.
        val field = generateSequence(1) { it + 1 }.map { "v$it" }.iterator()
        // Id 201 and category "10" are fixed so the item belongs to the saved category. The last
        // argument is null, to check that a null survives both formats.
        val movie = MovieItem(
            field.next(), 201, field.next(), "10", field.next(), field.next(), field.next(), field.next(), field.next(),
            field.next(), field.next(), field.next(), field.next(), field.next(), field.next(), field.next(),
            field.next(), field.next(), field.next(), field.next(), field.next(), field.next(), null
        )
        val series = SeriesItem(
            field.next(), 301, field.next(), field.next(), field.next(), field.next(), field.next(), field.next(),
            field.next(), field.next(), field.next(), field.next(), field.next(), field.next(), field.next(),
            field.next(), field.next(), field.next(), null, "10", field.next(), field.next()
        )
        // The second movie has only a name, to check that an item without an id is stored and read
        // back as it is.
        val movies = MoviePreloadStore.CachedMovies(categories, listOf(movie, MovieItem(name = "Sem id")))
        val seriesList = SeriesPreloadStore.CachedSeries(categories, listOf(series))
        ContentDiskCache.saveMovies(context, "m", movies)
        ContentDiskCache.saveSeries(context, "s", seriesList)
        val files = File(context.filesDir, "garbevan_content_cache")
        // Saving runs off the main thread. The test waits until a binary ".fast" file and a
        // ".json" file exist for both movies and series, four files in all.
        idleUntil { files.walk().count { it.name in setOf("movies.fast", "movies.json", "series.fast", "series.json") } == 4 }

        // The first round reads whatever the loader prefers with both formats present. The end of
        // that round deletes the binary files, so the second round reads the JSON copies.
        repeat(2) {
            MoviePreloadStore.cache.clear()
            SeriesPreloadStore.cache.clear()
            var loaded = 0
            ContentDiskCache.loadMoviesAsync(context, "m") { loaded++ }
            ContentDiskCache.loadSeriesAsync(context, "s") { loaded++ }
            idleUntil { loaded == 2 }
            // Data class equality: every field of every item and category must come back
            // unchanged.
            assertEquals(movies, MoviePreloadStore.cache["m"])
            assertEquals(seriesList, SeriesPreloadStore.cache["s"])
            // Second round: without the binary files the JSON copies are read
            files.walk().filter { it.name.endsWith(".fast") }.forEach { it.delete() }
        }
        // A read made stale by invalidation still reports to the next caller of the same key
        MoviePreloadStore.cache.clear()
        var reloaded = false
        // The first load is given an empty callback. Only the second caller's callback can end the
        // wait, after the first load has been invalidated.
        ContentDiskCache.loadMoviesAsync(context, "m") {}
        ContentDiskCache.invalidatePendingLoads()
        ContentDiskCache.loadMoviesAsync(context, "m") { reloaded = true }
        idleUntil { reloaded }
    }
}
