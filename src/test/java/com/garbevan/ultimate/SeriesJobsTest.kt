/*
 * Drives the series catalog and series detail screens under Robolectric and checks the lists,
 * titles, saved preferences and started intents they produce. Each test builds its screen through
 * catalog or detail, waits with idleUntil on a condition that only holds once the needed list is
 * filled, then clicks, types or long-presses and reads each adapter back through names, which
 * turns every item into its visible text by type. State a screen must see at creation (continue
 * positions, favorites, SeriesPreloadStore.cache) is written before the activity is built.
 * SavedLogin.save runs before every test so both screens have an account to load with.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Intent
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.SeriesEpisode
import com.garbevan.ultimate.network.SeriesItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Key under which the preload test stores its catalog: server, DNS URL, user and a fixed
     * suffix joined by "|". It must match the key the catalog screen looks up, or that test's
     * screen finds no cached catalog.
     */
    private val seriesKey = "${SavedLogin.SERVER}|http://dns1.example/|${SavedLogin.USER}|series_full_stable_v2_server_categories"

    @Before
    fun login() = SavedLogin.save(context)

    /**
     * setClass sets the component on the intent passed in, so extras a test put there reach the
     * activity; setup() runs it through create, start and resume.
     */
    private fun catalog(intent: Intent = Intent()): SeriesStreamingActivity =
        Robolectric.buildActivity(SeriesStreamingActivity::class.java, intent.setClass(context, SeriesStreamingActivity::class.java)).setup().get()

    /**
     * The category extra is always "Series Nacionais", which is the category of both series 301
     * and 302 in these tests.
     */
    private fun detail(id: Int, name: String, season: String = ""): SeriesDetailActivity =
        Robolectric.buildActivity(
            SeriesDetailActivity::class.java,
            Intent(context, SeriesDetailActivity::class.java)
                .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, id)
                .putExtra(SeriesDetailActivity.EXTRA_SERIES_NAME, name)
                .putExtra(SeriesDetailActivity.EXTRA_CATEGORY_NAME, "Series Nacionais")
                .putExtra(SeriesDetailActivity.EXTRA_INITIAL_SEASON, season)
        ).setup().get()

    /**
     * An adapter that is still null counts as 0 items, so an unfilled list gives an empty list
     * instead of throwing, which is what the idleUntil conditions rely on.
     */
    private fun names(list: AdapterView<*>) = (0 until (list.adapter?.count ?: 0)).map {
        // Each item type the screens use maps to its shown text; any other type falls back to
        // toString.
        when (val item = list.adapter.getItem(it)) {
            is SeriesStreamingActivity.SeriesCategoryUi -> item.displayName
            is SeriesItem -> item.name
            is SeriesEpisode -> item.title
            else -> item.toString()
        }
    }

    private fun Activity.categories() = findViewById<ListView>(R.id.listSeriesCategories)
    private fun Activity.grid() = findViewById<AdapterView<*>>(R.id.gridSeries)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun browseCategoriesSearchAndOpenASeries() {
        val screen = catalog()
        idleUntil { names(screen.categories()).size > 2 }
        // The adult category and its series stay out of the normal catalog
        assertEquals(listOf("TODOS", "FAVORITOS", "Series Nacionais", "Desenhos"), names(screen.categories()))
        assertEquals(listOf("Serie Exemplo", "Peppa"), names(screen.grid()))

        screen.categories().performItemClick(null, 3, 3)
        assertEquals(listOf("Peppa"), names(screen.grid()))
        assertEquals("Desenhos", screen.text(R.id.txtSeriesTitle))

        val search = screen.findViewById<EditText>(R.id.editSeriesSearch)
        // Two letters are too few to search, so the loading text shows the hint instead of a
        // result.
        search.setText("ex")
        assertEquals("Digite ao menos 3 caracteres", screen.text(R.id.txtSeriesLoading))
        // "exemplo" matches "Serie Exemplo" despite the case, and the search covers every category
        // even though Desenhos was selected, so the title switches to BUSCA.
        search.setText("exemplo")
        assertEquals(listOf("Serie Exemplo"), names(screen.grid()))
        assertEquals("BUSCA", screen.text(R.id.txtSeriesTitle))

        // Position 0 of the search result is Serie Exemplo; the intent carries its id 301 and its
        // own category, not the Desenhos category selected before the search.
        screen.grid().performItemClick(null, 0, 0)
        val opened = screen.started()
        assertEquals(SeriesDetailActivity::class.java.name, opened.component?.className)
        assertEquals(301, opened.getIntExtra(SeriesDetailActivity.EXTRA_SERIES_ID, -1))
        assertEquals("Serie Exemplo", opened.getStringExtra(SeriesDetailActivity.EXTRA_SERIES_NAME))
        assertEquals("Series Nacionais", opened.getStringExtra(SeriesDetailActivity.EXTRA_CATEGORY_NAME))
    }

    @Test
    fun seasonsEpisodesPlayResumeAndFavorite() {
        // Where VlcPlayerActivity left episode 3021: "<saved at>|<position ms>"
        context.getSharedPreferences("garbevan_continue_series", 0).edit().putString("series_301_episode_3021", "1700000000000|45000").commit()
        // The season is passed as "S02", and the screen opens Temporada 2 from it.
        val screen = detail(301, "Serie Exemplo", season = "S02")
        val seasons = screen.findViewById<ListView>(R.id.listSeasons)
        val episodes = screen.findViewById<ListView>(R.id.listEpisodes)
        idleUntil { names(seasons).size == 2 }
        // Each label is "Temporada N (episode count)": two episodes in season 1, one in season 2.
        assertEquals(listOf("Temporada 1 (2)", "Temporada 2 (1)"), names(seasons))
        // The requested season opens first
        assertEquals("Temporada 2", screen.text(R.id.txtEpisodesTitle))
        // Rating, genre and release date are joined with "  |  ".
        assertEquals("Nota: 8  |  Drama  |  2021-03-01", screen.text(R.id.txtSeriesMeta))

        seasons.performItemClick(null, 0, 0)
        assertEquals(listOf("Serie Exemplo - S01E01", "Serie Exemplo - S01E02"), names(episodes))
        // Season 2 is selected again so episode 0 is S02E01, id 3021, whose position was seeded
        // above.
        seasons.performItemClick(null, 1, 1)
        episodes.performItemClick(null, 0, 0)
        val player = screen.started()
        assertEquals(VlcPlayerActivity::class.java.name, player.component?.className)
        // The URL is the saved DNS, the series path, the saved credentials, the episode id and its
        // extension.
        assertEquals("http://dns1.example/series/user/pass/3021.mkv", player.getStringExtra("stream_url"))
        assertEquals("Serie Exemplo - S02E01", player.getStringExtra("title"))
        assertEquals("series_301_episode_3021", player.getStringExtra("continue_key"))
        assertEquals("garbevan_continue_series", player.getStringExtra("continue_prefs"))
        // The player gets 45000, the part after "|" of the saved value; the saved-at part is not
        // passed on.
        assertEquals(45000L, player.getLongExtra("resume_position", 0L))

        val favorite = screen.findViewById<Button>(R.id.btnFavoriteSeries)
        // The favorite is stored as a boolean under "series_<id>", the same key the favorites test
        // seeds directly.
        favorite.performClick()
        assertEquals("SALVO", favorite.text.toString())
        assertTrue(context.getSharedPreferences("garbevan_series_favorites", 0).getBoolean("series_301", false))
    }

    @Test
    fun seasonsNamedByWordsAreAllKept() {
        val screen = detail(302, "Peppa")
        val seasons = screen.findViewById<ListView>(R.id.listSeasons)
        idleUntil { names(seasons).size > 1 }
        // Seasons named by words are listed after the numbered one, each with its own episode
        // count, none merged or dropped.
        assertEquals(listOf("Temporada 1 (1)", "Temporada Natal (1)", "Temporada Verao (1)"), names(seasons))
        // Position 2 is Temporada Verao, whose only episode is the one checked.
        seasons.performItemClick(null, 2, 2)
        assertEquals(listOf("Peppa - Ferias de Verao"), names(screen.findViewById<ListView>(R.id.listEpisodes)))
    }

    @Test
    fun favoritesOpenOnTheirCategoryAndALongPressRemovesOne() {
        // Seeded before the screen is built so the FAVORITOS category already counts series 302.
        context.getSharedPreferences("garbevan_series_favorites", 0).edit().putBoolean("series_302", true).commit()
        // As FavoritesActivity opens it
        val screen = catalog(Intent().putExtra("OPEN_FAVORITES", true))
        idleUntil { names(screen.grid()).isNotEmpty() }
        assertEquals("FAVORITOS", screen.text(R.id.txtSeriesTitle))
        assertEquals(listOf("Peppa"), names(screen.grid()))
        // Index 1 is FAVORITOS, whose count reflects the single seeded favorite.
        assertEquals(1, (screen.categories().adapter.getItem(1) as SeriesStreamingActivity.SeriesCategoryUi).count)

        // The listener is called directly with a null view; a long press on a favorite removes it
        // at once, emptying the grid.
        screen.grid().onItemLongClickListener.onItemLongClick(screen.grid(), null, 0, 0)
        assertEquals(emptyList<String>(), names(screen.grid()))
        assertEquals("Nenhuma serie nesta categoria", screen.text(R.id.txtSeriesLoading))
    }

    @Test
    fun kidsModeShowsOnlyKidsSeries() {
        // As KidsActivity opens it: no keywords for series
        val screen = catalog(Intent().putExtra("KIDS_MODE", true).putExtra("KIDS_KEYWORDS", arrayOf<String>()))
        idleUntil { names(screen.grid()).isNotEmpty() }
        // In kids mode the normal categories are replaced by KIDS plus the kids category Desenhos,
        // and only Peppa shows.
        assertEquals(listOf("KIDS", "Desenhos"), names(screen.categories()))
        assertEquals(listOf("Peppa"), names(screen.grid()))
        assertEquals("SERIES KIDS", screen.text(R.id.txtSeriesTitle))
    }

    @Test
    fun thePreloadedCatalogIsShownWithoutAskingTheServer() {
        // category_id "90" ties this series to the preloaded Category "90".
        val preloaded = SeriesItem("Serie Sincronizada", 901, "", null, null, null, null, tmdb = null, tmdb_id = null, category_id = "90", rating = null, last_modified = null)
        // Written before the catalog is built, so the screen takes it from the cache instead of
        // the server.
        SeriesPreloadStore.cache[seriesKey] = SeriesPreloadStore.CachedSeries(listOf(Category("90", "Netflix")), listOf(preloaded))
        val screen = catalog()
        // No idleUntil here: the cached catalog is already listed when setup() returns.
        assertEquals(listOf("TODOS", "FAVORITOS", "Netflix"), names(screen.categories()))
        assertEquals(listOf("Serie Sincronizada"), names(screen.grid()))
        // A streaming service's category carries its logo
        assertEquals(R.drawable.logo_netflix, (screen.categories().adapter.getItem(2) as SeriesStreamingActivity.SeriesCategoryUi).logoRes)
    }

    @Test
    fun theHomeHighlightSearchOpensTheFirstMatchAtItsSeason() {
        // The three extras search for the name, open the first match without a click, and carry
        // the season to open.
        val screen = catalog(
            Intent().putExtra("garbevan.initial_search", "Serie Exemplo")
                .putExtra("garbevan.auto_open_first", true)
                .putExtra("garbevan.initial_season", "2")
        )
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val opened = screen.started()
        assertEquals(301, opened.getIntExtra(SeriesDetailActivity.EXTRA_SERIES_ID, -1))
        // The season reaches the detail screen unchanged as "2", not rewritten to the "S02" form.
        assertEquals("2", opened.getStringExtra(SeriesDetailActivity.EXTRA_INITIAL_SEASON))
    }
}
