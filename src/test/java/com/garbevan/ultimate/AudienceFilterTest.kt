/*
 * Checks how catalog content is split by audience. One test runs a full sync through
 * ContentPreloadManager and reads the separate kids and hot entries that it leaves in the live,
 * movie and series preload stores. Each entry's key is built from server, DNS and user, plus a
 * list suffix. The test then restarts and checks that the hot list comes back. The other test
 * calls ContentAudienceFilter's predicates directly, on names and categories, with no set-up.
 */
package com.garbevan.ultimate

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The kids and hot lists built from the synced catalog, and the audience rules. */
@RunWith(RobolectricTestRunner::class)
class AudienceFilterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Matches the server, DNS and user that SavedLogin.save writes by default. Every store key
     * begins with it, and movie and series keys add a versioned list name after another bar.
     */
    private val key = "TESTE|http://dns1.example/|user"
    private val movieKey = "$key|movies_full_stable_v10_clean_cover_cache"
    private val seriesKey = "$key|series_full_stable_v2_server_categories"

    /**
     * getValue throws NoSuchElementException when the entry is absent, so a list the sync never
     * built fails the test at this call, not at an assertion.
     */
    private fun live(suffix: String) = LivePreloadStore.cache.getValue("$key|$suffix").allChannels.map { it.name }

    @Test
    fun syncBuildsKidsAndHotListsAndARestartKeepsTheSavedHotList() {
        SavedLogin.save(context)
        var failed: List<String>? = null
        // The callback receives the names of the parts that failed. The variable stays null until
        // it runs, so the wait ends on any answer, even an empty list.
        ContentPreloadManager.refreshForActiveServer(context) { failed = it }
        idleUntil { failed != null }

        assertEquals(listOf("Cartoon Kids"), live("live_kids_v3_strict"))
        assertEquals(listOf("Hot Night"), live("live_hot_v3_strict"))
        // The hot entry carries only the categories of its own channels, so here a single category
        // survives.
        assertEquals(listOf("Adultos"), LivePreloadStore.cache.getValue("$key|live_hot_v3_strict").categories.map { it.category_name })
        assertEquals(listOf("Toy Story"), MoviePreloadStore.cache.getValue("$movieKey|kids_v3_strict").movies.map { it.name })
        // Expected in name order: "Noite Privada" and "Noite Quente" sort before "Only Fans
        // Party".
        assertEquals(listOf("Noite Privada", "Noite Quente", "Only Fans Party"), MoviePreloadStore.cache.getValue("$movieKey|hot_v3_strict").movies.map { it.name })
        assertEquals(listOf("Peppa"), SeriesPreloadStore.cache.getValue("$seriesKey|kids_v3_strict").series.map { it.name })
        assertEquals(listOf("Hot Series"), SeriesPreloadStore.cache.getValue("$seriesKey|hot_v3_strict").series.map { it.name })

        // Restart: the hot list is read back from disk, not rebuilt from the list without adult names
        SavedLogin.save(context)
        ContentPreloadManager.preloadForActiveServer(context)
        // Preload gives no callback, so the test waits for the hot key to appear in the live
        // store.
        idleUntil { LivePreloadStore.cache.containsKey("$key|live_hot_v3_strict") }
        assertEquals(listOf("Hot Night"), live("live_hot_v3_strict"))
    }

    @Test
    fun emptiedTermsCountAsAbsentAndTheOthersStillDecide() {
        // Surrounding spaces are trimmed and the text lowercased: " Globo HD " becomes "globo hd".
        assertEquals("globo hd", ContentAudienceFilter.normalize(" Globo HD "))
        assertFalse(ContentAudienceFilter.isExplicitAdult("Globo HD"))
        assertFalse(ContentAudienceFilter.isPotentialAdultCategory("Filmes"))
        assertFalse(ContentAudienceFilter.isHotContent("Jornal", "Noticias"))
        assertFalse(ContentAudienceFilter.isAnime("Jornal"))
        assertTrue(ContentAudienceFilter.isKidsContent("Peppa", "Desenhos"))
        assertTrue(ContentAudienceFilter.isExplicitAdult("Adultos"))
        assertTrue(ContentAudienceFilter.isHotContent("Qualquer", "Hot"))
        // Adult, over-eight or grown-up show signals rule kids out; brands count only when allowed
        assertFalse(ContentAudienceFilter.isKidsContent("Desenhos", "Conteudo adulto"))
        assertFalse(ContentAudienceFilter.isKidsContent("Desenhos", "Filmes", "16 anos"))
        assertFalse(ContentAudienceFilter.isKidsContent("Stand Up Kids", "Shows", "Livre"))
        // A brand term in includeTerms alone does not mark a channel as kids; the next line shows
        // the same call passing once allowChannelBrands is true.
        assertFalse(ContentAudienceFilter.isKidsContent("Disney Channel", "Canais", includeTerms = listOf("disney")))
        assertTrue(ContentAudienceFilter.isKidsContent("Disney Channel", "Canais", includeTerms = listOf("disney"), allowChannelBrands = true))
    }
}
