package com.garbevan.ultimate

import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private var audienceFilterGeneration = 0

    private var audienceFilterInProgress = false

    internal var hotMode = false

    private var kidsMode = false

    private var movieCatalogResolved = false

    private var movieLogin: LoginData? = null

    private var progressiveMovieLoading = false

    private lateinit var txtTitle: TextView

    internal var categories: List<Category> = emptyList()

    private var serverCategories: List<Category> = emptyList()

    private var allMovies: List<MovieItem> = emptyList()
    private var audienceMoviesBySection: Map<String, List<MovieItem>> = emptyMap()

    private var currentMovies: List<MovieItem> = emptyList()

    internal var selectedCategory = 0

    private var initialCategoryName: String = ""

    private val loadedMovieCategoryIds = mutableSetOf<String>()

    private val loadingMovieCategoryIds = mutableSetOf<String>()

    private val posterCategoryByStreamId = mutableMapOf<Int, String>()

    private fun prioritizedMovieCategories(): List<Category> {
        val preferredName = normalizeText(initialCategoryName)
        // Hot virtual ids get no rank, so the selected-first rule applies only to real server
        // categories.
        val selectedId = categories.getOrNull(selectedCategory)?.category_id
            ?.takeIf { it !in setOf("all", "hot_brasileirinhas", "hot_onlyfans", "hot_gay_trans", "hot_hetero", "hot_xxx") }
        // The selected server category comes first, then the one matching the initial category name.
        val ranks = compareByDescending<Category> { it.category_id == selectedId }

        // The sort is stable, so categories of equal rank keep their server order.
        return serverCategories.sortedWith(ranks.thenByDescending {
            preferredName.isNotEmpty() && normalizeText(it.category_name) == preferredName
        })
    }

    private fun ensureMovieCategoryLoaded(categoryId: String) {
        val login = movieLogin ?: return
        if (categoryId.isBlank() || categoryId in setOf(
                "all", "virtual_favorites", "virtual_continue", "virtual_recent", "virtual_releases"
            )
        ) return
        val api = RetrofitClient.create(login.baseUrl)
        if (categoryId in loadedMovieCategoryIds || categoryId in loadingMovieCategoryIds) return
        loadMovieCategoryChunk(api, login, categoryId)
    }

    private fun loadMovieCategoryChunk(api: XtreamApi, login: LoginData, categoryId: String) {
        if (categoryId.isBlank() || categoryId in loadedMovieCategoryIds || categoryId in loadingMovieCategoryIds) return
        loadingMovieCategoryIds.add(categoryId)

        api.getVodStreams(login.username, login.password, categoryId).enqueue(object : Callback<List<MovieItem>> {
            override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                // A response, even an empty or unsuccessful one, marks the category as loaded, so
                // it is never requested again.
                loadingMovieCategoryIds.remove(categoryId)
                loadedMovieCategoryIds.add(categoryId)

                val chunk = response.body().orEmpty().filter { movie ->
                    hotMode || !isAdultText(movie.name.orEmpty())
                }
                    .map { movie -> normalizeMovieImageUrls(movie, login.baseUrl) }
                    .map { movie -> if (movie.category_id.isNullOrBlank()) movie.copy(category_id = categoryId) else movie }
                chunk.forEach { movie -> movie.stream_id?.let { id -> movie.category_id?.takeIf { it.isNotBlank() }?.let { posterCategoryByStreamId[id] = it } } }
                saveCategoryCount(categoryId, chunk.size)
                mergeCategoryMovies(categoryId, chunk)
                progressiveMovieLoading = false
            }

            override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                // A failure also counts as loaded, so the progressive loader moves past a failing
                // category instead of retrying it forever.
                loadingMovieCategoryIds.remove(categoryId)
                loadedMovieCategoryIds.add(categoryId)
                progressiveMovieLoading = false
            }
        })
    }

    private fun loadNextProgressiveMovieCategory(api: XtreamApi, login: LoginData) {
        // At most two category requests are in flight at once.
        if (loadingMovieCategoryIds.size >= 2) {
            return
        }

        val next = prioritizedMovieCategories().firstOrNull {
            it.category_id !in loadedMovieCategoryIds && it.category_id !in loadingMovieCategoryIds
        }
        if (next == null) {
            // Progressive loading stops only when nothing is left to request and no request is in
            // flight, since pending responses still merge.
            if (loadingMovieCategoryIds.isEmpty()) {
                progressiveMovieLoading = false
            }
            return
        }

        loadMovieCategoryChunk(api, login, next.category_id)
    }

    private fun mergeCategoryMovies(categoryId: String, incoming: List<MovieItem>) {
        val selectedId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        // The visible list is refiltered only when the chunk can appear in it, meaning "all" or
        // this same category is selected.
        val chunkVisible = selectedId == "all" || selectedId == categoryId
        val incomingKeys = incoming.map(::movieKey).toSet()
        val merged = LinkedHashMap<String, MovieItem>()

        // Drops every old item of this category and any item whose key reappears in the chunk. The
        // chunk then goes after the kept items, so a reloaded category replaces its old items
        // instead of duplicating them.
        allMovies.asSequence()
            .filterNot { it.category_id == categoryId || movieKey(it) in incomingKeys }
            .forEach { merged[movieKey(it)] = it }
        incoming.forEach { merged[movieKey(it)] = it }

        allMovies = merged.values.toList()
        applyHotFilterIfNeeded()
        applyKidsFilterIfNeeded()
        rebuildMovieCategoryIndex()
        if (hotMode || kidsMode) {
            audienceMoviesBySection = buildAudienceMovieSectionIndex(
                allMovies,
                serverCategories.associate { it.category_id to it.category_name }
            )
        }
        // Only the unfiltered catalog of at most 12000 items is written to disk; audience modes
        // and larger catalogs are cached in memory only.
        if (!kidsMode && !hotMode && allMovies.size <= 12000) {
            persistMovieCache()
        } else {
            movieLogin?.let {
                MoviePreloadStore.cache[movieCacheKey(it)] =
                    MoviePreloadStore.CachedMovies(serverCategories, allMovies).also { cachedMovies ->
                        cachedMovies.prepareIndexes()
                    }
            }
        }
        // In audience modes the category list is rebuilt, not just recounted.
        if (kidsMode || hotMode) rebuildCategories() else updateCounts()
        updateCategoryAdapter()
        if (chunkVisible) applyCurrentFilter()
        refreshCountsLater()
    }

    private fun persistMovieCache() {
        val login = movieLogin ?: return
        val cached = MoviePreloadStore.CachedMovies(serverCategories, allMovies)
        cached.prepareIndexes()
        val key = movieCacheKey(login)
        MoviePreloadStore.cache[key] = cached
        if (!kidsMode && !hotMode) ContentDiskCache.saveMovies(this, key, cached)
    }

    private fun loadVodStreams(api: XtreamApi, login: LoginData) {
        // The loading title is shown only when no movies are on screen yet.
        if (currentMovies.isEmpty()) txtTitle.text = if (kidsMode) "CARREGANDO KIDS" else "CARREGANDO FILMES"

        api.getVodStreams(login.username, login.password).enqueue(object : Callback<List<MovieItem>> {
            override fun onResponse(
                call: Call<List<MovieItem>>,
                response: Response<List<MovieItem>>
            ) {
                // The response can arrive after the Activity is finishing, and then it is ignored.
                if (isFinishing || isDestroyed) return

                // A non-2xx status or a null body counts as unavailable, the same as a network
                // failure.
                val movies = response.body().takeIf { response.isSuccessful && it != null }
                if (movies == null) {
                    showMovieStreamsUnavailable()
                    return
                }
                filterAudienceMoviesInBackground(movies, login)
            }

            override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                showMovieStreamsUnavailable()
            }
        })
    }

    private fun showMovieStreamsUnavailable() {
        if (isFinishing || isDestroyed) return
        // Se a busca falhar, a Activity não pode ficar presa em "carregando".
        audienceFilterInProgress = false
        movieCatalogResolved = true
        if (currentMovies.isEmpty()) {
            txtTitle.text = "FILMES INDISPONÍVEIS"
        }
        showToast("Não foi possível carregar os filmes.")
    }

    /**
     * Filters the movies for the current audience mode on a worker thread and hands
     * the result back on the UI thread, dropping it if a newer filter run has started.
     */
    private fun filterAudienceMoviesInBackground(
        sourceMovies: List<MovieItem>,
        login: LoginData,
        imagesAlreadyNormalized: Boolean = false
    ) {
        audienceFilterInProgress = true
        // Each run takes a new generation number; any run whose number is no longer current
        // discards its result.
        val generation = ++audienceFilterGeneration
        val sourceCategories = serverCategories.associate { it.category_id to it.category_name }

        Thread {
            val filteredMovies = ArrayList<MovieItem>()
            val seen = HashSet<String>()
            sourceMovies.forEachIndexed { index, movie ->
                if (index % 128 == 0 && generation != audienceFilterGeneration) return@Thread
                val title = movie.name.orEmpty()
                val category = sourceCategories[movie.category_id].orEmpty()
                val allowed = when {
                    kidsMode -> ContentAudienceFilter.isKidsContent(title, category, movie.rating)
                    hotMode -> ContentAudienceFilter.isHotContent(title, category) && matchesHotKeywords("$title $category")
                    else -> !isAdultText(title) && !ContentAudienceFilter.isPotentialAdultCategory(category)
                }
                if (allowed) {
                    // Skips URL normalization when the caller passes movies that are already
                    // normalized.
                    val item = if (imagesAlreadyNormalized) movie else normalizeMovieImageUrls(movie, login.baseUrl)
                    // Duplicates by movieKey are dropped; the first occurrence wins.
                    if (seen.add(movieKey(item))) filteredMovies += item
                }
            }

            if (generation != audienceFilterGeneration) return@Thread
            val filteredSections = buildAudienceMovieSectionIndex(filteredMovies, sourceCategories)
            if (generation != audienceFilterGeneration) return@Thread
            val filteredPosterCategories = HashMap<Int, String>()
            val filteredCategoryIndex = LinkedHashMap<String, MutableList<MovieItem>>()
            filteredMovies.forEach { movie ->
                val categoryId = movie.category_id.orEmpty()
                filteredCategoryIndex.getOrPut(categoryId) { ArrayList() }.add(movie)
            }
            filteredMovies.forEachIndexed { index, movie ->
                if (index % 128 == 0 && generation != audienceFilterGeneration) return@Thread
                movie.stream_id?.let { streamId ->
                    movie.category_id?.takeIf { it.isNotBlank() }?.let { categoryId ->
                        filteredPosterCategories[streamId] = categoryId
                    }
                }
            }

            runOnUiThread {
                // Checked again on the UI thread because a newer run can start after this block
                // was posted.
                if (generation != audienceFilterGeneration) return@runOnUiThread
                if (isFinishing || isDestroyed) return@runOnUiThread
                audienceFilterInProgress = false
                finishMovieLoad(login, filteredMovies, filteredSections, filteredPosterCategories, filteredCategoryIndex)
            }
        }.apply {
            name = "garbevan-audience-filter"
            // Runs below normal priority to leave room for the UI thread.
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }
}
