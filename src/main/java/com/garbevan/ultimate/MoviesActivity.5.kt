package com.garbevan.ultimate

import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    companion object

    private var movieLogin: LoginData? = null
    private var appliedMovieSnapshot: MoviePreloadStore.CachedMovies? = null
    private var movieCatalogResolved = false

    private var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    private var categoryCounts: MutableList<Int> = mutableListOf()
    private var allMovies: List<MovieItem> = emptyList()
    private var audienceMoviesBySection: Map<String, List<MovieItem>> = emptyMap()
    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    private var currentMovies: List<MovieItem> = emptyList()
    private var kidsMode = false
    private var hotMode = false
    private var hasMovieCategoryRestrictions = false
    private var audienceFilterInProgress = false
    private var audienceFilterGeneration = 0

    private val loadedMovieCategoryIds = mutableSetOf<String>()
    private val loadingMovieCategoryIds = mutableSetOf<String>()
    private var progressiveMovieLoading = false
    private val posterCategoryByStreamId = mutableMapOf<Int, String>()

    private lateinit var txtTitle: TextView
    private fun applySearchTheme(search: EditText) {
        val theme = GarbevanTheme.current(this)
        search.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(theme.color(theme.card))
            setStroke(dpToPx(1), theme.color(theme.cardStroke))
        }
        // Light themes use the theme text colour; dark themes always use white.
        search.setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        search.setHintTextColor(theme.color(theme.mutedText))
    }

    private fun loadMovies() {
        if (isFinishing || isDestroyed) return
        val login = getLoginData() ?: return
        resetPosterStateForMovieList()
        val cacheKey = movieCacheKey(login)
        MoviePreloadStore.cache[cacheKey]?.let {
            applyCachedMovies(login, it)
            return
        }
        // Kids and hot modes build on the unfiltered base catalog, so their own cache key is
        // checked first and the base key after.
        if (kidsMode || hotMode) {
            loadAudienceMoviesFromBaseCacheOrNetwork(login)
            return
        }

        ContentDiskCache.loadMoviesAsync(this, cacheKey) {
            runOnUiThread {
                // The store is read again after the disk load rather than using a captured value,
                // and a snapshot counts only if both movies and categories are non-empty;
                // otherwise the network is used.
                val cached = MoviePreloadStore.cache[cacheKey]
                when {
                    isFinishing || isDestroyed -> Unit
                    cached != null && cached.movies.isNotEmpty() && cached.categories.isNotEmpty() -> applyCachedMovies(login, cached)
                    else -> loadMoviesFromNetwork(login)
                }
            }
        }
    }

    private fun loadAudienceMoviesFromBaseCacheOrNetwork(login: LoginData) {
        // Without either mode there is no base catalog to filter from, so the full network load is
        // used.
        if (!kidsMode && !hotMode) {
            loadMoviesFromNetwork(login)
            return
        }
        val baseKey = baseMovieCacheKey(login)
        MoviePreloadStore.cache[baseKey]?.let {
            applyAudienceMoviesFromBaseCache(login, it)
            return
        }
        ContentDiskCache.loadMoviesAsync(this, baseKey) {
            runOnUiThread {
                val cached = MoviePreloadStore.cache[baseKey]
                when {
                    isFinishing || isDestroyed -> Unit
                    cached != null && cached.movies.isNotEmpty() && cached.categories.isNotEmpty() -> applyAudienceMoviesFromBaseCache(login, cached)
                    else -> loadMoviesFromNetwork(login)
                }
            }
        }
    }

    private fun applyAudienceMoviesFromBaseCache(login: LoginData, cached: MoviePreloadStore.CachedMovies) {
        movieLogin = login
        serverCategories = cached.categories
        txtTitle.text = if (hotMode) "CARREGANDO HOT" else "CARREGANDO KIDS"
        filterAudienceMoviesInBackground(cached.movies, login, imagesAlreadyNormalized = true)
    }

    private fun refreshMovieCategoriesFromNetwork(login: LoginData) {
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrElse {
            if (!AlternativeServerManager.handleContentFailure(this, login.server)) {
                showToast("Servidor indisponivel")
            }
            return
        }
        api.getVodCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                val fresh = response.body().orEmpty().filter {
                    // Hot mode keeps only possibly adult categories; every other mode drops adult
                    // ones.
                    if (hotMode) ContentAudienceFilter.isPotentialAdultCategory(it.category_name)
                    else !isAdultText(it.category_name)
                }
                // An empty or failed answer keeps the current categories untouched.
                if (fresh.isEmpty()) return
                // Compares ordered id lists, so a reorder counts as a change just like an added or
                // removed category.
                val changed = fresh.map { it.category_id } != serverCategories.map { it.category_id }
                serverCategories = fresh
                if (changed) {
                    // After a change, loaded and in-flight markers are cleared so every category
                    // chunk is fetched again.
                    loadedMovieCategoryIds.clear()
                    loadingMovieCategoryIds.clear()
                }
                rebuildCategories()
                updateCategoryAdapter()
                refreshCountsLater()

                // With no movies yet, loading restarts category by category; otherwise only the
                // top three categories are checked.
                if (allMovies.isEmpty()) startProgressiveMovieLoading(api, login)
                else ensureInitialMovieCategoriesLoaded(api, login)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                // Mantemos a base atual.
            }
        })
    }

    private fun ensureInitialMovieCategoriesLoaded(api: XtreamApi, login: LoginData) {
        prioritizedMovieCategories()
            .take(3)
            .forEach { category ->
                if (category.category_id in loadedMovieCategoryIds) return@forEach
                if (category.category_id in loadingMovieCategoryIds) return@forEach
                // A category is skipped if it is already loaded, still loading, or has movies in
                // the catalog, which avoids duplicate chunk requests.
                if (allMovies.any { it.category_id == category.category_id }) return@forEach
                loadMovieCategoryChunk(api, login, category.category_id)
            }
    }

    private fun cachedHasAdultMovies(cached: MoviePreloadStore.CachedMovies): Boolean {
        // A movie with no name is checked as empty text.
        return cached.categories.any { isAdultText(it.category_name) } ||
            cached.movies.any { isAdultText(it.name.orEmpty()) }
    }

    private fun applyCachedMovies(login: LoginData, cached: MoviePreloadStore.CachedMovies) {
        if (!kidsMode && !hotMode) {
            applyPreparedCachedMovies(login, cached, emptyMap())
            return
        }

        audienceFilterInProgress = true
        // Bumping the generation makes any earlier section build still running stale; its result
        // is dropped when it reaches the UI thread.
        val generation = ++audienceFilterGeneration
        val categoryNameById = cached.categories.associate { it.category_id to it.category_name }

        Thread({
            val indexedSections = buildAudienceMovieSectionIndex(cached.movies, categoryNameById)
            runOnUiThread {
                // A newer filter run, or a closing activity, discards this result, so only the
                // latest build is ever applied.
                if (generation != audienceFilterGeneration || isFinishing || isDestroyed) return@runOnUiThread
                audienceFilterInProgress = false
                applyPreparedCachedMovies(login, cached, indexedSections)
            }
        }, "garbevan-movie-sections").apply {
            // Set just below normal priority so building the section index competes less with the
            // UI thread.
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    private fun applyPreparedCachedMovies(
        login: LoginData,
        cached: MoviePreloadStore.CachedMovies,
        preparedAudienceSections: Map<String, List<MovieItem>>
    ) {
        appliedMovieSnapshot = cached
        movieCatalogResolved = true
        movieLogin = login
        serverCategories = cached.categories
        allMovies = cached.movies
        // Restrictions are computed after serverCategories is replaced, so they match the cached
        // categories.
        hasMovieCategoryRestrictions = ParentalCategoryPolicy.hasRestrictions(
            this,
            ParentalCategoryPolicy.ContentType.MOVIES,
            serverCategories
        )
        moviesByCategory = cached.moviesByCategory()
        loadedMovieCategoryIds.clear()
        // Every cached category is marked loaded, so later chunk loads skip them.
        loadedMovieCategoryIds.addAll(cached.categoryIds())
        posterCategoryByStreamId.putAll(cached.posterCategoryByStreamId())

        audienceMoviesBySection = preparedAudienceSections
        rebuildCategories()
        applyFavoritesOnlyIfNeeded()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())
    }

    private fun loadMoviesFromNetwork(login: LoginData) {
        movieLogin = login
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrElse {
            handleMovieCatalogFailure(login.server)
            return
        }
        api.getVodCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (isFinishing || isDestroyed) return
                val loaded = response.body().orEmpty()
                // An unsuccessful response and an empty category list are both treated as a
                // catalog failure.
                if (!response.isSuccessful || loaded.isEmpty()) {
                    handleMovieCatalogFailure(login.server)
                    return
                }

                serverCategories = response.body().orEmpty().filter {
                    if (hotMode) ContentAudienceFilter.isPotentialAdultCategory(it.category_name)
                    else !isAdultText(it.category_name)
                }
                rebuildCategories()
                categoryNames = categories.map { it.category_name }
                // One count per category, each starting at -1 before any streams are loaded.
                categoryCounts = MutableList(categories.size) { -1 }
                updateCategoryAdapter()

                // Hot mode loads category by category; other modes fetch all streams at once.
                if (hotMode) startProgressiveMovieLoading(api, login) else loadVodStreams(api, login)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                handleMovieCatalogFailure(login.server)
            }
        })
    }

    private fun handleMovieCatalogFailure(server: String) {
        if (isFinishing || isDestroyed) return
        // The title is replaced only when nothing is on screen, so a shown list stays visible.
        if (currentMovies.isEmpty()) txtTitle.text = "FILMES INDISPONÍVEIS"
        // The toast appears only when the alternative server handling does not take over.
        if (!AlternativeServerManager.handleContentFailure(this, server)) {
            showToast("Não foi possível carregar os filmes.")
        }
    }

    private fun startProgressiveMovieLoading(api: XtreamApi, login: LoginData) {
        progressiveMovieLoading = true
        movieLogin = login
        loadedMovieCategoryIds.clear()
        loadingMovieCategoryIds.clear()
        allMovies = emptyList()
        moviesByCategory = emptyMap()
        rebuildCategories()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())

        // With no categories the catalog stays empty; otherwise only the first prioritized
        // category is requested here.
        val first = prioritizedMovieCategories().firstOrNull() ?: return
        loadMovieCategoryChunk(api, login, first.category_id)
    }

}
