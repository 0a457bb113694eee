package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private var selectedMovie = -1
    private var currentSearch = ""

    private lateinit var movieDetailOverlay: View
    private lateinit var txtSearchEmpty: TextView

    private var audienceFilterGeneration = 0
    private var searchRunnable: Runnable? = null
    private val searchHandler = Handler(Looper.getMainLooper())
    internal val posterWarmHandler = Handler(Looper.getMainLooper())
    private var posterRequestsClosed = false

    private val loadedMovieCategoryIds: MutableSet<String> = LinkedHashSet<String>()
    private val posterCategoryByStreamId: MutableMap<Int, String> = LinkedHashMap<Int, String>()

    override fun onDestroy() {
        ContentPreloadManager.removeCatalogListener(this)
        audienceFilterGeneration++
        searchVersion++
        movieSearchFuture?.cancel(true)
        // shutdownNow interrupts a running search and drops queued ones; the executor cannot take
        // work afterwards, so this belongs only in onDestroy.
        movieSearchExecutor.shutdownNow()
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        posterWarmHandler.removeCallbacksAndMessages(null)
        stopMoviePosterWork()
        super.onDestroy()
    }

    private fun scheduleMovieFilter() {
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        // Bumped on every change so a search result tagged with an older version can be told
        // apart.
        searchVersion += 1
        movieSearchFuture?.cancel(true)
        if (currentSearch.isBlank()) {
            hideMovieSearchMessage()
            applyCurrentFilter()
            return
        }
        // One or two characters only show the hint; the list is already emptied and no search is
        // queued.
        if (currentSearch.length < 3) {
            showMovieSearchMessage("Digite ao menos 3 caracteres")
            return
        }
        showMovieSearchMessage("Buscando...")
        searchRunnable = Runnable {
            applyMovieSearch()
        }
        // Debounce: each keystroke removes the pending runnable, so only text left unchanged for
        // 150 ms is searched.
        searchHandler.postDelayed(searchRunnable!!, 150L)
    }

    private fun showMovieSearchMessage(text: String) {
        // Results and selection are cleared before the message shows, so no stale movie stays
        // reachable behind it.
        currentMovieSource = emptyList()
        currentMovies = emptyList()
        selectedMovie = -1
        updateMovieAdapter()
        listMovies.visibility = View.GONE
        txtSearchEmpty.text = text
        txtSearchEmpty.visibility = View.VISIBLE
    }

    private fun hideMovieSearchMessage() {
        txtSearchEmpty.visibility = View.GONE
        listMovies.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        if (movieDetailOverlay.visibility == View.VISIBLE) {
            hideMovieDetails()
            return
        }
        if (currentSearch.isBlank() && !editSearch.hasFocus()) {
            stopMoviePosterWork()
            super.onBackPressed()
            return
        }
        clearMovieSearch()
        applyCurrentFilter()
        listCategories.requestFocus()
        listCategories.setSelection(selectedCategory)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and up events are consumed, but onBackPressed runs only on down, so one
        // press acts once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                onBackPressed()
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP &&
            listCategories.hasFocus()
        ) {
            // selectedItemPosition is -1 when nothing is selected; fall back to the remembered
            // category.
            val position = listCategories.selectedItemPosition.takeIf { it >= 0 } ?: selectedCategory
            if (position == 0) {
                editSearch.requestFocus()
                editSearch.setSelection(editSearch.text.length)
                return true
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN && editSearch.hasFocus() &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            // Moving down goes to the grid only when it has items; otherwise it goes to the
            // categories.
            if (currentMovies.isNotEmpty()) {
                listMovies.requestFocus()
                listMovies.setSelection(0)
            } else {
                listCategories.requestFocus()
                listCategories.setSelection(selectedCategory)
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && listCategories.hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            val position = listCategories.selectedItemPosition.takeIf { it in categories.indices }
                ?: selectedCategory
            selectCategory(position, true, true)
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            listMovies.hasFocus() && isMovieFocusOnFirstColumn()
        ) {
            listCategories.setSelection(selectedCategory)
            listCategories.requestFocus()
            categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
            categoryAdapter?.setActivePosition(selectedCategory, listCategories)
            // Selection is applied again after the focus change has been laid out, so it ends on
            // selectedCategory.
            listCategories.post { listCategories.setSelection(selectedCategory) }
            // Passing -1 clears the grid highlight once focus has left it.
            movieAdapter?.setSelectedPosition(-1, listMovies)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // The selected cell counts as first column when it sits at the leftmost visible cell position.
    private fun isMovieFocusOnFirstColumn(): Boolean {
        // With no selected cell or no children, LEFT is treated as leaving the grid.
        val selectedView = listMovies.selectedView ?: return true
        if (listMovies.childCount <= 0) return true
        var minLeft = Int.MAX_VALUE
        for (i in 0 until listMovies.childCount) {
            val child = listMovies.getChildAt(i)
            if (child.left < minLeft) {
                minLeft = child.left
            }
        }
        // Allows 4 dp of slack: with children at left 0, 200 and 400 px, a selected cell at 2 px
        // still counts as first column.
        return selectedView.left <= minLeft + dpToPx(4)
    }

    internal var selectedCategory = 0

    private var movieLogin: LoginData? = null
    private val movieSearchExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var movieSearchFuture: Future<*>? = null
    private var searchVersion = 0
    private var movieCatalogResolved = false
    private var movieVisibleLimit = 20

    private lateinit var editSearch: EditText
    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView
    internal var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var allMovies: List<MovieItem> = emptyList()
    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    private var currentMovies: List<MovieItem> = emptyList()
    private var currentMovieSource: List<MovieItem> = emptyList()

    private var appliedMovieSnapshot: MoviePreloadStore.CachedMovies? = null

    private var categoryAdapter: CategoryAdapter? = null
    private var movieAdapter: MovieAdapter? = null

    override fun onResume() {
        super.onResume()
        if (allMovies.isNotEmpty()) {
            updateCounts()
            updateCategoryAdapter()
            // Only virtual_continue is filtered again on resume; other categories keep their list.
            if (categories.getOrNull(selectedCategory)?.category_id == "virtual_continue") {
                applyCurrentFilter()
            }
        }
    }

    override fun onMovieCatalogUpdated(cacheKey: String) {
        if (isFinishing || isDestroyed || posterRequestsClosed) return
        val login = movieLogin ?: getLoginData() ?: return
        // Updates for another login's cache key are ignored.
        if (cacheKey != movieCacheKey(login)) return
        val fresh = MoviePreloadStore.cache[cacheKey] ?: return
        // An identity check, so a notification for the snapshot already on screen does no work.
        if (fresh === appliedMovieSnapshot) return
        // Once a catalog is showing, refresh it in place so the selected category is kept;
        // otherwise do a full apply.
        if (movieCatalogResolved && allMovies.isNotEmpty()) {
            refreshOpenMovieCatalog(login, fresh)
        } else {
            applyCachedMovies(login, fresh)
        }
    }

    /** Atualiza a biblioteca em tela sem pular para a primeira categoria. */
    private fun refreshOpenMovieCatalog(login: LoginData, fresh: MoviePreloadStore.CachedMovies) {
        appliedMovieSnapshot = fresh
        movieLogin = login
        serverCategories = fresh.categories
        allMovies = fresh.movies
        moviesByCategory = fresh.moviesByCategory()
        loadedMovieCategoryIds.clear()
        loadedMovieCategoryIds.addAll(fresh.categoryIds())
        posterCategoryByStreamId.clear()
        posterCategoryByStreamId.putAll(fresh.posterCategoryByStreamId())
        val byLive = fresh.moviesByStreamId()
        val catId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        // Search results and the virtual_, kids_ and hot_ categories keep their current members,
        // each swapped for the fresh entry with the same stream_id; a movie whose stream_id is
        // null or missing from the new snapshot stays as it was.
        val refreshedSource = when {
            currentSearch.isNotBlank() ->
                currentMovieSource.map { movie -> movie.stream_id?.let { byLive[it] } ?: movie }
            catId == "all" -> fresh.movies
            catId.isNotBlank() && !catId.startsWith("virtual_") &&
                !catId.startsWith("kids_") && !catId.startsWith("hot_") ->
                fresh.moviesByCategory()[catId] ?: emptyList()
            else ->
                currentMovieSource.map { movie -> movie.stream_id?.let { byLive[it] } ?: movie }
        }
        currentMovieSource = refreshedSource
        // Category ordering is applied only outside search, so search results keep their order.
        if (currentSearch.isBlank()) {
            categories.getOrNull(selectedCategory)?.let { cat ->
                currentMovieSource = orderMoviesForCategory(cat, currentMovieSource)
            }
        }
        // Only the first movieVisibleLimit entries are shown, which is 20 at start.
        currentMovies = currentMovieSource.take(movieVisibleLimit)
        updateMovieAdapter()
        updateCounts()
        updateCategoryAdapter()
        // Runs the active search again against the fresh catalog; this first shows "Buscando..."
        // and empties the list.
        if (currentSearch.isNotBlank()) {
            scheduleMovieFilter()
        }
    }

}
