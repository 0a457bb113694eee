/*
 * Drives MoviesActivity under Robolectric with a saved login: category rows and counts, grid
 * paging, search rules and ranking, the detail overlay, favourites, the continue-watching list and
 * the intent passed to PlayerActivity. Each test opens the screen through open(), which keeps both
 * the controller, torn down by close() after the test, and the activity that the view helpers
 * read. settle() advances the main looper 50 ms at a time through idleUntil until a condition
 * holds, so debounced searches and background loads can post their results. Continue positions are
 * written straight into the garbevan_continue_movies preferences as timestamp|position before
 * opening.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garbevan.ultimate.network.MovieItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var screen: MoviesActivity
    /**
     * Null until open(); close() tears down whichever screen was opened last.
     */
    private var controller: ActivityController<MoviesActivity>? = null
    /**
     * These are getters, not stored views, so they follow screen after it is replaced.
     */
    private val grid get() = screen.findViewById<GridView>(R.id.listMovies)
    private val categories get() = screen.findViewById<ListView>(R.id.listMovieCategories)

    @Before
    fun login() = SavedLogin.save(context)

    /** onDestroy stops the screen's search thread. */
    @After
    fun close() {
        // The null checks let a test that never opened the screen finish without error.
        controller?.pause()?.stop()?.destroy()
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private fun settle(condition: () -> Boolean) = idleUntil {
        // Each pass moves the looper's clock 50 ms and runs what falls due before checking, so
        // settle { true } amounts to one such step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun open(vararg extras: Pair<String, String>) {
        val intent = Intent(context, MoviesActivity::class.java)
        // Each pair becomes a string extra, the way a home highlight passes its search and year.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        controller = Robolectric.buildActivity(MoviesActivity::class.java, intent).setup()
        screen = controller!!.get()
    }

    /**
     * Gives names in adapter order; every item is cast to MovieItem.
     */
    private fun shown() = (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as MovieItem).name }

    private fun category(name: String) {
        // first throws NoSuchElementException if no category has that name.
        val position = (0 until categories.adapter.count).first { categories.adapter.getItem(it) == name }
        categories.performItemClick(null, position, position.toLong())
        // One looper step lets the chosen category's list load.
        settle { true }
    }

    private fun search(text: String) {
        screen.findViewById<EditText>(R.id.editMovieSearch).setText(text)
        settle { true }
    }

    private fun openDetails(name: String) {
        // indexOf gives -1 for a name that is not shown.
        val position = shown().indexOf(name)
        grid.performItemClick(null, position, position.toLong())
        // Waits until the "Buscando sinopse..." placeholder has been replaced.
        settle { screen.findViewById<TextView>(R.id.txtDetailSynopsis).text != "Buscando sinopse..." }
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The category rows as shown: name and count. */
    private fun rows() = (0 until categories.adapter.count).map {
        val row = categories.adapter.getView(it, null, categories)
        "${row.findViewById<TextView>(R.id.txtCategoryName).text} ${row.findViewById<TextView>(R.id.txtCategoryCount).text}"
    }

    /**
     * Stores timestamp|position in milliseconds; commit() writes synchronously, so the entry is in
     * place before the screen opens.
     */
    private fun saveContinue(key: String, timestamp: Long, position: Long) =
        context.getSharedPreferences("garbevan_continue_movies", Context.MODE_PRIVATE).edit()
            .putString(key, "$timestamp|$position").commit()

    /**
     * Presses Watch. When a resume or start-over dialog appears, choice picks its item, where 0
     * restarts and 1 resumes. The function returns the intent the screen started.
     */
    private fun watch(choice: Int?): Intent {
        screen.findViewById<Button>(R.id.btnWatchMovie).performClick()
        if (choice != null) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, choice, choice.toLong())
        }
        settle { true }
        // nextStartedActivity removes the intent from the started queue, so each watch() sees only
        // its own start.
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun moviesAreBrowsedSearchedDetailedSavedAndWatched() {
        // The player left "Filme de Acao" at 45 s (the value PlayerActivity saves on leaving)
        saveContinue("movie_201", System.currentTimeMillis(), 45_000L)
        open()
        // The first page holds 20 movies.
        settle { shown().size == 20 }
        assertEquals(
            listOf("TODOS", "FAVORITOS", "CONTINUE ASSISTINDO", "Lançamentos", "Lançamentos 2024", "Infantil", "Ação"),
            (0 until categories.adapter.count).map { categories.adapter.getItem(it) }
        )
        // The grid starts with 20 movies and grows when focus nears its end
        grid.onItemSelectedListener.onItemSelected(grid, null, 15, 15L)
        assertEquals("Dia de Sorte", shown().last())

        search("ma")
        // Two letters show the minimum-length message and hide the grid.
        assertEquals("Digite ao menos 3 caracteres", text(R.id.txtMovieSearchEmpty))
        assertEquals(View.GONE, grid.visibility)
        search("matrix")
        settle { shown().isNotEmpty() }
        // All six titles containing "matrix" are found, including ones where it is only part of a
        // word, such as Rematrix.
        assertEquals(listOf("Matrix", "Matrix Reloaded", "Matrix Revolutions 2003", "Matrixes", "A Matrix", "Rematrix"), shown())
        // The server's relative poster path joined to its address
        assertEquals("http://dns1.example/covers/matrix.jpg", (grid.adapter.getItem(0) as MovieItem).stream_icon)
        // Films of the adult categories (Adultos, XXX) stay out of normal mode
        search("noite")
        settle { shown().isNotEmpty() }
        // Only Noite no Museu is found; the adult-category Noite titles are left out.
        assertEquals(listOf("Noite no Museu"), shown())
        // Clearing the field leaves search before a category is chosen.
        search("")

        category("CONTINUE ASSISTINDO")
        // Only movie_201 has a saved position, so the continue list holds Filme de Acao alone.
        assertEquals(listOf("Filme de Acao"), shown())
        openDetails("Filme de Acao")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.movieDetailOverlay).visibility)
        assertEquals("Filme de Acao", text(R.id.txtDetailTitle))
        assertEquals("Filme > Lançamentos", text(R.id.txtDetailPath))
        assertEquals("Nota: 7.5  |  Lancamento: 2023-05-10  |  Acao", text(R.id.txtDetailMeta))
        assertEquals("Um policial enfrenta uma quadrilha.", text(R.id.txtDetailSynopsis))

        screen.findViewById<Button>(R.id.btnFavoriteMovie).performClick()
        // Once the movie is saved as a favourite, the button label reads Salvo.
        assertEquals("Salvo", text(R.id.btnFavoriteMovie))

        // Choice 1 resumes, so the intent carries the saved 45 s.
        val player = watch(choice = 1)
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("http://dns1.example/movie/user/pass/201.mp4", player.getStringExtra("stream_url"))
        // The continue key and the failure content id are both "movie_" plus stream id 201.
        assertEquals("movie_201", player.getStringExtra("continue_key"))
        assertEquals("movies", player.getStringExtra("garbevan_failure_module"))
        assertEquals("movie_201", player.getStringExtra("garbevan_failure_content_id"))
        assertEquals(45_000L, player.getLongExtra("resume_position", 0L))
        assertTrue(player.getBooleanExtra("hide_back", false))

        screen.findViewById<Button>(R.id.btnCloseMovieDetail).performClick()
        category("FAVORITOS")
        // FAVORITOS now holds the movie saved above.
        assertEquals(listOf("Filme de Acao"), shown())
        // The card shows its favourite mark
        assertEquals(View.VISIBLE, grid.adapter.getView(0, null, grid).findViewById<View>(R.id.txtMovieFavorite).visibility)
    }

    @Test
    fun theSyncedCatalogKeepsAdultFilmsOutOfFilmesAndHotCountsEachRow() {
        // The start's sync leaves the whole catalog in the cache both screens open from
        var failed: List<String>? = null
        // Runs the whole-catalog sync and waits for its callback, which hands over a list of
        // failures.
        ContentPreloadManager.refreshForActiveServer(context) { failed = it }
        idleUntil { failed != null }
        open()
        settle { shown().isNotEmpty() }
        // 25 films less Noite Quente (Adultos), Noite Privada (XXX) and Only Fans Party (adult title)
        assertEquals("TODOS 22", rows().first())
        // Paging to the end shows all 22, and none of the three adult titles.
        grid.onItemSelectedListener.onItemSelected(grid, null, 15, 15L)
        assertEquals(22, shown().size)
        assertTrue(shown().none { it in setOf("Noite Quente", "Noite Privada", "Only Fans Party") })
        search("noite")
        settle { shown().isNotEmpty() }
        assertEquals(listOf("Noite no Museu"), shown())
        // Closes Filmes before opening Hot; @After then closes the Hot-opened screen that
        // controller holds by then.
        controller?.pause()?.stop()?.destroy()

        // Hot -> Filmes Hot (the home asks for the PIN before HotActivity)
        val hot = Robolectric.buildActivity(HotActivity::class.java).setup().get()
        hot.findViewById<Button>(R.id.btnHotMovies).performClick()
        // The Filmes Hot button starts MoviesActivity, and its intent is replayed here.
        controller = Robolectric.buildActivity(MoviesActivity::class.java, shadowOf(hot).nextStartedActivity).setup()
        screen = controller!!.get()
        settle { shown().size == 3 }
        // HOT +18 counts all three adult films, while Adultos and XXX count one each, so Only Fans
        // Party appears only under HOT +18.
        assertEquals(listOf("HOT +18 3", "Adultos 1", "XXX 1"), rows())
    }

    @Test
    fun aQueryTypedLetterByLetterWhileTheCatalogArrivesEndsInItsResult() {
        // The start's sync is still running when Filmes opens; each letter reaches the field on its own
        ContentPreloadManager.refreshForActiveServer(context) { }
        open()
        val field = screen.findViewById<EditText>(R.id.editMovieSearch)
        for (letter in "matrix") {
            // append adds one letter at a time, firing a text change per letter. The 60 ms of
            // looper time and of real time give debounces and the loading thread room to act
            // between letters.
            field.append("$letter")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            Thread.sleep(60)
        }
        settle { shown().isNotEmpty() }
        assertEquals(listOf("Matrix", "Matrix Reloaded", "Matrix Revolutions 2003", "Matrixes", "A Matrix", "Rematrix"), shown())
        // The title reads BUSCA while search results are shown.
        assertEquals("BUSCA", text(R.id.txtMovieTitle))
    }

    @Test
    fun releaseCategoriesComeFirstWithTheNewestMoviesFirst() {
        open()
        settle { shown().isNotEmpty() }
        // Server order: Duna, Oppenheimer, Napoleao; added 1720, 1730, 1725 (x 10^6 s)
        category("Lançamentos 2024")
        // Release categories order by time added, newest first: Oppenheimer 1730, Napoleao 1725,
        // Duna 1720.
        assertEquals(listOf("Oppenheimer", "Napoleao", "Duna"), shown())
        // Other categories keep the server's order
        category("Ação")
        assertEquals(listOf("Matrix", "Matrix Reloaded", "Matrix Revolutions 2003"), shown().take(3))
    }

    @Test
    fun searchRanksExactThenYearThenWholeWordThenName() {
        // A highlight of the home opens the screen with a search and its year
        open("garbevan.initial_search" to "matrix", "garbevan.initial_year" to "2003")
        settle { shown().size == 6 }
        // With year 2003, Matrix Revolutions 2003 moves up right after the exact match Matrix,
        // ahead of Matrix Reloaded.
        assertEquals(listOf("Matrix", "Matrix Revolutions 2003", "Matrix Reloaded", "Matrixes", "A Matrix", "Rematrix"), shown())
    }

    @Test
    fun aShortSavedPositionStartsFromTheBeginningAndTheContinueListIsNewestFirst() {
        // Timestamps 1000 and 2000 make movie_210, Duna, the newer entry; 9 s and 600 s are the
        // saved positions.
        saveContinue("movie_201", 1_000L, 9_000L)
        saveContinue("movie_210", 2_000L, 600_000L)
        open()
        settle { shown().isNotEmpty() }
        category("CONTINUE ASSISTINDO")
        // Newest first: Duna, saved at 2000, comes before Filme de Acao, saved at 1000.
        assertEquals(listOf("Duna", "Filme de Acao"), shown())

        // 9 s saved: no choice, the player starts at 0
        openDetails("Filme de Acao")
        // A 9 s position is too short to offer a choice, so no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0L, watch(choice = null).getLongExtra("resume_position", -1L))

        // "Comecar do inicio" keeps the movie in the list with its position reset
        screen.findViewById<Button>(R.id.btnCloseMovieDetail).performClick()
        openDetails("Duna")
        // Choice 0, "Comecar do inicio", starts at 0.
        assertEquals(0L, watch(choice = 0).getLongExtra("resume_position", -1L))
        val saved = context.getSharedPreferences("garbevan_continue_movies", Context.MODE_PRIVATE).getString("movie_210", null)
        // The saved entry now ends in |0, so Duna stays in the list with its position reset.
        assertTrue(saved!!.endsWith("|0"))
    }
}
