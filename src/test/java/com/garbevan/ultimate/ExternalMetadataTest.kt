package com.garbevan.ultimate

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PanelStub

/** Movie metadata from the panel stand-in (by title, and by TMDB id with TMDB's raw fields), then from the cache. */
@RunWith(RobolectricTestRunner::class)
class ExternalMetadataTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun panelMetadataByTitleAndTmdbIdIsCached() {
        PanelStub.start()
        val results = mutableMapOf<String, ExternalMetadata?>()
        ExternalMetadataProvider.fetchMovie(context, "Filme Exemplo [HD]", "2020") { results["title"] = it }
        ExternalMetadataProvider.fetchMovieByTmdbId(context, "862") { results["id"] = it }
        ExternalMetadataProvider.fetchMovie(context, "Desconhecido") { results["missing"] = it }
        idleUntil { results.size == 3 }

        assertEquals("Sinopse do painel de teste.", results["title"]?.overview)
        assertEquals(null, results["missing"])
        val byId = results.getValue("id")!!
        assertEquals("Animação, Aventura, Família", byId.genre)
        assertEquals("8.0", byId.rating)
        assertEquals("https://image.tmdb.org/t/p/w342/toystory.jpg", byId.posterUrl)
        // A second lookup is answered at once from the 30-day cache
        var cached: ExternalMetadata? = null
        ExternalMetadataProvider.fetchMovieByTmdbId(context, "862") { cached = it }
        assertEquals(byId, cached)
    }
}
