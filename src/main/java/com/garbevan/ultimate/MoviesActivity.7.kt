package com.garbevan.ultimate

import android.widget.GridView
import android.widget.ListView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView

    internal var categories = listOf<Category>()
    private var serverCategories = listOf<Category>()
    private var categoryNames = listOf<String>()
    private var categoryCounts = mutableListOf<Int>()
    private var allMovies = listOf<MovieItem>()
    private var audienceMoviesBySection = mapOf<String, List<MovieItem>>()
    private var moviesByCategory = mapOf<String, List<MovieItem>>()
    private var currentMovies = listOf<MovieItem>()

    private var categoryAdapter: CategoryAdapter? = null
    internal var selectedCategory = 0
    private var selectedMovie = -1
    private var openFavoritesOnStart = false
    private var favoritesOnlyMode = false
    internal var hotMode = false
    private var kidsMode = false
    private var initialCategoryName = ""
    private var initialCategoryId = ""
    private var initialCategoryUnavailableShown = false
    private var movieCatalogResolved = false
    private var activeCategoryId = "all"

    private var posterRequestGeneration = 0
    private val posterCategoryByStreamId = mutableMapOf<Int, String>()
    private val posterEnrichedCategoryIds = mutableSetOf<String>()
    private val posterEnrichingCategoryIds = mutableSetOf<String>()

    private fun finishMovieLoad(
        login: LoginData,
        loadedMovies: List<MovieItem>,
        loadedAudienceSections: Map<String, List<MovieItem>> = emptyMap(),
        preparedPosterCategories: Map<Int, String>? = null,
        preparedMovieIndex: Map<String, List<MovieItem>>? = null
    ) {
        movieCatalogResolved = true
        allMovies = loadedMovies
        // Hot and kids filters run only when no audience sections were passed; with sections,
        // allMovies is kept exactly as loaded.
        if (loadedAudienceSections.isEmpty()) {
            applyHotFilterIfNeeded()
            applyKidsFilterIfNeeded()
        }
        // A prepared index wins over regrouping. Movies with a null category_id are grouped under
        // "".
        moviesByCategory = preparedMovieIndex ?: loadedMovies.groupBy { it.category_id ?: "" }
        audienceMoviesBySection = loadedAudienceSections
        // Entries are merged, not replaced, so stream ids mapped by earlier loads stay mapped.
        if (preparedPosterCategories != null) {
            posterCategoryByStreamId.putAll(preparedPosterCategories)
        } else {
            allMovies.forEach { movie ->
                val id = movie.stream_id ?: return@forEach
                val category = movie.category_id ?: return@forEach
                if (category.isNotBlank()) posterCategoryByStreamId[id] = category
            }
        }
        // The cache holds the filtered allMovies, not the raw loadedMovies.
        val cached = MoviePreloadStore.CachedMovies(serverCategories, allMovies)
        cached.prepareIndexes()
        MoviePreloadStore.cache[movieCacheKey(login)] = cached
        // Catalogs over 12000 movies stay in the memory cache only and are never written to disk.
        if (allMovies.size <= 12000) {
            ContentDiskCache.saveMovies(this@MoviesActivity, movieCacheKey(login), cached)
        }

        rebuildCategories()
        applyFavoritesOnlyIfNeeded()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())

        // Count refresh is skipped in kids and hot modes.
        if (!kidsMode && !hotMode) {
            refreshCountsLater()
        }
    }

    private fun loadFirstPosterCategoryIfNeeded(api: XtreamApi, login: LoginData) {
        val categoryId = categories.getOrNull(selectedCategory)?.category_id ?: ""
        // A real selected category is the only target. For "all" or a blank id, up to 8 distinct
        // ids come from the visible movies, falling back to the server categories.
        val targets = when {
            categoryId.isNotBlank() && categoryId != "all" -> listOf(categoryId)
            else -> {
                val fromMovies = currentMovies.mapNotNull { it.category_id }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(8)
                if (fromMovies.isNotEmpty()) fromMovies else serverCategories
                    .map { it.category_id }
                    .filter { it.isNotBlank() }
                    .take(8)
            }
        }
            .filter { !posterEnrichedCategoryIds.contains(it) && !posterEnrichingCategoryIds.contains(it) }

        // At most 4 requests start per call. Categories already done or in flight were filtered
        // out above.
        targets.take(4).forEach { categoryId ->
            enrichPostersFromCategory(api, login, categoryId)
        }
    }

    private fun enrichPostersFromCategory(api: XtreamApi, login: LoginData, categoryId: String) {
        if (categoryId.isBlank()) return
        // Marked in flight before the enqueue, so a repeat call cannot request the same category
        // twice.
        posterEnrichingCategoryIds.add(categoryId)
        api.getVodStreams(login.username, login.password, categoryId)
            .enqueue(object : Callback<List<MovieItem>> {
                override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                    // Success and failure both mark the category as enriched, so it is never
                    // requested again.
                    posterEnrichingCategoryIds.remove(categoryId)
                    posterEnrichedCategoryIds.add(categoryId)

                    // Hot mode keeps only adult titles and the other modes drop them. A missing
                    // category_id is filled with the requested id. Movies without a poster are
                    // discarded.
                    val loaded = response.body().orEmpty()
                        .filter { if (hotMode) isAdultText(it.name.orEmpty()) else !isAdultText(it.name.orEmpty()) }
                        .map { normalizeMovieImageUrls(it, login.baseUrl) }
                        .map { movie ->
                            val category = movie.category_id?.takeIf { it.isNotBlank() } ?: categoryId
                            movie.copy(category_id = category)
                        }
                        .filter { MovieImageResolver.poster(it).isNotBlank() }

                    if (loaded.isEmpty()) return

                    loaded.forEach { movie ->
                        val streamId = movie.stream_id ?: return@forEach
                        val poster = MovieImageResolver.poster(movie)
                        if (poster.isNotBlank()) rememberMoviePoster(streamId, poster)
                    }

                    categories.getOrNull(selectedCategory)?.category_id
                }

                override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                    posterEnrichingCategoryIds.remove(categoryId)
                    posterEnrichedCategoryIds.add(categoryId)
                }
            })
    }

    private fun selectCategory(position: Int, moveFocusToGrid: Boolean = false, userInitiated: Boolean = false) {
        if (position !in categories.indices) return
        val target = categories[position]
        // A locked category returns at once. The callback re-enters with the same arguments once
        // access is granted.
        if (ParentalCategoryPolicy.requiresPin(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                target.category_id
            )
        ) {
            ParentalCategoryPolicy.requestCategoryAccess(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                target.category_id,
                target.category_name
            ) {
                selectCategory(position, moveFocusToGrid, userInitiated)
            }
            return
        }
        // A user choice drops any pending start category, so a later rebuild cannot jump back to
        // it.
        if (userInitiated) {
            initialCategoryName = ""
            initialCategoryId = ""
            initialCategoryUnavailableShown = false
        }
        clearMovieSearch()
        // Read before selectedCategory is overwritten. The poster generation only advances when
        // the category actually changes.
        val previousCategoryId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        selectedCategory = position
        activeCategoryId = target.category_id
        listCategories.setSelection(position)
        categoryAdapter?.setSelectedPosition(position, listCategories)
        categoryAdapter?.setActivePosition(position, listCategories)
        val currentCategoryId = categories.getOrNull(position)?.category_id.orEmpty()
        if (currentCategoryId != previousCategoryId) {
            posterRequestGeneration++
            resetPosterQueueForVisibleMovies()
        }
        if (currentCategoryId != "all") stopAllCategoryPosterWarmup()

        if (currentCategoryId.isNotBlank()) {
            ensureMovieCategoryLoaded(currentCategoryId)
        }

        applyCurrentFilter()
        if (moveFocusToGrid && currentMovies.isNotEmpty()) {
            listMovies.post {
                selectMovie(0)
                listMovies.requestFocus()
            }
        }
    }

    /**
     * Order: the one-shot favorites flag, then the requested name or id, then activeCategoryId,
     * then selectedCategory if in range, else 0. With an empty list this yields 0, which
     * selectCategory ignores.
     */
    private fun initialCategoryPosition(): Int {
        if (openFavoritesOnStart) {
            openFavoritesOnStart = false
            initialCategoryName = ""
            initialCategoryId = ""
            // A missing favorites entry falls back to position 0.
            val favoriteIndex = categories.indexOfFirst { it.category_id == "virtual_favorites" }.takeIf { it >= 0 } ?: 0
            activeCategoryId = categories.getOrNull(favoriteIndex)?.category_id ?: "all"
            return favoriteIndex
        }

        if (initialCategoryName.isNotBlank() || initialCategoryId.isNotBlank()) {
            val found = HighlightCategoryMatcher.findPosition(
                initialCategoryName,
                initialCategoryId,
                categories.map { HighlightCategoryMatcher.Candidate(it.category_id, it.category_name) }
            )
            if (found >= 0) {
                activeCategoryId = categories[found].category_id
                initialCategoryName = ""
                initialCategoryId = ""
                initialCategoryUnavailableShown = false
                return found
            }
            // The request is dropped, with a single toast, only once server categories exist.
            // Until then it is kept for a later rebuild. For a name of "Ação" the toast reads:
            // Categoria "Ação" indisponível neste servidor.
            if (serverCategories.isNotEmpty()) {
                if (!initialCategoryUnavailableShown) {
                    val requestedName = initialCategoryName.ifBlank { initialCategoryId }
                        .takeIf { it.isNotBlank() }
                        ?.let { "\"$it\" " }
                        .orEmpty()
                    showToast("Categoria ${requestedName}indisponível neste servidor")
                    initialCategoryUnavailableShown = true
                }
                initialCategoryName = ""
                initialCategoryId = ""
            }
        }

        return categories.indexOfFirst { it.category_id == activeCategoryId }
            .takeIf { it >= 0 }
            ?: selectedCategory.takeIf { it in categories.indices }
            ?: 0
    }

    private fun applyFavoritesOnlyIfNeeded() {
        if (!favoritesOnlyMode) return
        val favorites = favoriteMovies()
        // Favorites-only mode collapses the list to one virtual category. selectedMovie is -1 when
        // it is empty.
        categories = listOf(Category("virtual_favorites", "FAVORITOS"))
        categoryNames = listOf("FAVORITOS")
        categoryCounts = mutableListOf(favorites.size)
        selectedCategory = 0
        selectedMovie = if (favorites.isEmpty()) -1 else 0
    }

}
