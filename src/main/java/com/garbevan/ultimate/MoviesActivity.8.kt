package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private lateinit var txtTitle: TextView

    private lateinit var editSearch: EditText

    private var initialSearchYear = ""
    private var kidsMode = false

    private var hotMode = false

    private lateinit var txtDetailTitle: TextView

    private lateinit var txtDetailPath: TextView

    private lateinit var txtDetailMeta: TextView

    private lateinit var txtDetailSynopsis: TextView

    private lateinit var btnWatchMovie: Button

    private lateinit var movieDetailOverlay: View

    private lateinit var listMovies: GridView

    private var detailMovie: MovieItem? = null

    private var categories: List<Category> = emptyList()

    private var allMovies: List<MovieItem> = emptyList()

    private var movieCatalogResolved = false

    private var audienceFilterInProgress = false

    private var hasMovieCategoryRestrictions = false

    private var currentMovieSource: List<MovieItem> = emptyList()
    private var currentMovies: List<MovieItem> = emptyList()
    private var movieVisibleLimit = 20
    private var selectedMovie = -1
    private var movieAdapter: MovieAdapter? = null

    private var selectedCategory = 0

    private var currentSearch = ""

    private val searchHandler = Handler(Looper.getMainLooper())

    private var searchRunnable: Runnable? = null

    private var searchVersion = 0

    private var focusMovieResultsAfterSearch = false
    private var autoOpenFirstSearch = false

    private val movieSearchExecutor = Executors.newSingleThreadExecutor()

    private var movieSearchFuture: Future<*>? = null

    private var clearingSearchField = false

    private fun applyCurrentFilter() {
        val category = categories.getOrNull(selectedCategory) ?: return

        if (currentSearch.isNotBlank()) {
            applyMovieSearch()
            return
        }

        hideMovieSearchMessage()

        txtTitle.text = when {
            (audienceFilterInProgress || !movieCatalogResolved) && (kidsMode || hotMode) -> {
                if (kidsMode) "CARREGANDO KIDS..." else "CARREGANDO HOT +18..."
            }
            currentSearch.isNotBlank() -> if (kidsMode) "BUSCA KIDS" else "BUSCA"
            kidsMode && category.category_id == "all" -> {
                if (allMovies.isEmpty()) "SEM FILMES KIDS NESTE SERVIDOR" else "KIDS"
            }
            hotMode && category.category_id == "all" -> {
                if (allMovies.isEmpty()) "SEM FILMES HOT NESTE SERVIDOR" else "HOT +18"
            }
            else -> CategoryDisplayText.repair(category.category_name)
        }

        val source = if (currentSearch.isNotBlank()) {
            val query = currentSearch.lowercase()
            allMovies.filter {
                it.name.orEmpty().lowercase().contains(query)
            }.let { matches ->
                sortMovieSearchMatches(
                    matches = matches,
                    query = currentSearch,
                    year = initialSearchYear
                )
            }
        } else {
            moviesForCategory(category)
        }

        // The paged window restarts at 20 items, and the first item is selected, or -1 when there
        // is nothing to show.
        currentMovieSource = source
        movieVisibleLimit = 20
        currentMovies = source.take(movieVisibleLimit)
        selectedMovie = if (currentMovies.isNotEmpty()) 0 else -1

        updateMovieAdapter()
        val searchActive = currentSearch.isNotBlank()
        if (searchActive) Unit else category.category_id == "all"
        if (selectedMovie >= 0) {
            selectMovie(selectedMovie)

            // The auto-open request is consumed once, so later filter passes do not reopen the
            // detail overlay.
            if (autoOpenFirstSearch && currentSearch.isNotBlank() && currentMovies.isNotEmpty()) {
                autoOpenFirstSearch = false
                showMovieDetails(currentMovies[selectedMovie])
            }
        }
    }

    /**
     * Each search run bumps searchVersion and cancels the previous Future, so only the newest
     * request can publish results. A blank query falls back to the category view, and a query
     * under 3 characters only shows a hint.
     */
    private fun applyMovieSearch() {
        if (currentSearch.isBlank()) {
            searchVersion += 1
            movieSearchFuture?.cancel(true)
            hideMovieSearchMessage()
            applyCurrentFilter()
            return
        }

        if (currentSearch.length < 3) {
            // The version is still bumped, so a search already running for a longer query is
            // discarded when it finishes.
            searchVersion += 1
            movieSearchFuture?.cancel(true)
            showMovieSearchMessage("Digite ao menos 3 caracteres")
            return
        }

        val query = currentSearch
        val year = initialSearchYear
        // The list is copied here so the background loop is unaffected if allMovies is reassigned
        // on the UI thread meanwhile.
        val source = allMovies.toList()
        val version = ++searchVersion
        movieSearchFuture?.cancel(true)
        txtTitle.text = if (kidsMode) "BUSCANDO KIDS..." else "BUSCANDO FILMES..."

        movieSearchFuture = movieSearchExecutor.submit {
            val category = ParentalCategoryPolicy.ContentType.MOVIES
            val permissionCache = HashMap<String, Boolean>()
            val matches = ArrayList<MovieItem>()
            for (movie in source) {
                // cancel(true) interrupts this worker, so the loop checks the flag to stop early.
                if (Thread.currentThread().isInterrupted) return@submit
                val name = movie.name.orEmpty()
                val categoryId = movie.category_id.orEmpty()
                if (!name.contains(query, true)) continue
                val allowed = if (!hasMovieCategoryRestrictions) {
                    true
                } else {
                    // The parental policy is evaluated once per category id, and movies in the
                    // same category reuse the answer. Movies with no category share the "" entry.
                    permissionCache.getOrPut(categoryId) {
                        ParentalCategoryPolicy.canShowContent(this@MoviesActivity, category, categoryId)
                    }
                }
                if (allowed) matches.add(movie)
            }
            // This check keeps a search cancelled during the loop from sorting and posting its
            // results.
            if (Thread.currentThread().isInterrupted) return@submit
            val orderedMatches = sortMovieSearchMatches(
                matches = matches,
                query = query,
                year = year
            )

            runOnUiThread {
                // Results of an outdated or replaced search are dropped
                if (version != searchVersion || query != currentSearch || isFinishing || isDestroyed) return@runOnUiThread
                txtTitle.text = if (kidsMode) "BUSCA KIDS" else "BUSCA"
                currentMovieSource = orderedMatches
                movieVisibleLimit = 20
                currentMovies = orderedMatches.take(movieVisibleLimit)
                selectedMovie = if (currentMovies.isNotEmpty()) 0 else -1
                updateMovieAdapter()
                if (orderedMatches.isEmpty()) showMovieSearchMessage("Sem resultados para a pesquisa")
                else hideMovieSearchMessage()
                // Focus moves to the grid only when there are results. Otherwise the cursor goes
                // back to the end of the search text.
                if (focusMovieResultsAfterSearch) {
                    focusMovieResultsAfterSearch = false
                    if (orderedMatches.isNotEmpty()) {
                        editSearch.clearFocus()
                        // Posted so the grid gets focus after the adapter update has been laid
                        // out.
                        listMovies.post {
                            listMovies.requestFocus()
                            listMovies.setSelection(0)
                        }
                    } else {
                        editSearch.requestFocus()
                        editSearch.setSelection(editSearch.text.length)
                    }
                }
                if (selectedMovie >= 0) selectMovie(selectedMovie)
                if (autoOpenFirstSearch && orderedMatches.isNotEmpty()) {
                    autoOpenFirstSearch = false
                    showMovieDetails(orderedMatches.first())
                }
            }
        }
    }

    private fun clearMovieSearch() {
        if (currentSearch.isBlank() && editSearch.text.isNullOrEmpty()) return
        // A pending debounced search is removed so it cannot re-run the old query after the field
        // is cleared.
        searchRunnable?.let(searchHandler::removeCallbacks)
        searchVersion += 1
        movieSearchFuture?.cancel(true)
        currentSearch = ""
        // The flag is true only while setText runs, so code reacting to text changes can tell this
        // clear came from here.
        clearingSearchField = true
        editSearch.setText("")
        clearingSearchField = false
        hideMovieSearchMessage()
    }

    /**
     * Out-of-range positions, including -1 for an empty list, are ignored.
     */
    private fun selectMovie(position: Int) {
        if (position !in currentMovies.indices) return
        selectedMovie = position
        movieAdapter?.setSelectedPosition(position, listMovies)
    }

    private fun sortMovieSearchMatches(
        matches: List<MovieItem>,
        query: String,
        year: String
    ): List<MovieItem> {
        // Whitespace runs are collapsed so "the  matrix" and "the matrix" compare equal. Names are
        // normalized once per movie into the map, not on every comparison.
        val normalizedQuery = normalizeText(query).replace(Regex("\\s+"), " ").trim()
        val metadata = linkedMapOf<MovieItem, String>().let { normalizedMap ->
            matches.forEach { movie ->
                normalizedMap[movie] = normalizeText(movie.name.orEmpty()).replace(Regex("\\s+"), " ").trim()
            }
            normalizedMap
        }

        // Exact titles first, then titles with the searched year, then whole-word matches
        return matches.sortedWith(
            compareByDescending<MovieItem> { movie ->
                val name = metadata[movie].orEmpty()
                // For the query "matrix", "matrix" scores 3, "matrix reloaded" scores 2, "the
                // matrix" scores 1 and "matrixes" scores 2. Ties then go by year, by whole word,
                // and finally alphabetically on the raw name.
                when {
                    name == normalizedQuery -> 3
                    name.startsWith(normalizedQuery) -> 2
                    name.contains(normalizedQuery) -> 1
                    else -> 0
                }
            }
                .thenByDescending { movie ->
                    year.isNotBlank() && metadata[movie].orEmpty().contains(year)
                }
                .thenByDescending { movie ->
                    " ${metadata[movie].orEmpty()} ".contains(" $normalizedQuery ")
                }
                .thenBy { it.name.orEmpty() }
        )
    }

    private fun showMovieDetails(movie: MovieItem) {
        detailMovie = movie
        movieDetailOverlay.visibility = View.VISIBLE
        txtDetailTitle.text = movie.name ?: "Filme"
        txtDetailPath.text = "Filme > ${categoryNameForMovie(movie)}"
        txtDetailMeta.text = movie.rating?.takeIf { it.isNotBlank() }?.let { "Nota: $it" } ?: "Nota indisponivel"
        txtDetailSynopsis.text = "Buscando sinopse..."
        val imageUrl = MovieImageResolver.poster(movie)

        loadDetailImage(imageUrl, movie)
        updateFavoriteButton(movie)
        buildRelatedMovies(movie)
        val hasOriginalImage = MovieImageResolver.poster(movie).isNotBlank()
        enrichMovieFromExternalIfNeeded(
            movie = movie,
            hasImage = hasOriginalImage,
            hasRelease = false,
            hasRating = movie.rating?.isNotBlank() == true
        )

        loadMovieInfo(movie) { info ->
            if (detailMovie?.stream_id != movie.stream_id) return@loadMovieInfo
            applyMovieInfo(movie, info)
        }
        // Posted so focus is requested after the overlay becomes visible and is laid out.
        btnWatchMovie.post {
            btnWatchMovie.requestFocus()
        }
    }
}
