package com.garbevan.ultimate

import android.content.SharedPreferences
import android.widget.ListView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieInfo
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private lateinit var listCategories: ListView
    private var movieLogin: LoginData? = null
    private var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var allPosterWarmupIndex = 0
    private var allPosterWarmupGeneration = 0

    private fun warmNextAllCategoryPoster(expectedGeneration: Int) {
        if (expectedGeneration != allPosterWarmupGeneration) return
        if (categories.getOrNull(selectedCategory)?.category_id != "all" || currentSearch.isNotBlank()) return
        val login = movieLogin ?: return
        val category = serverCategories.getOrNull(allPosterWarmupIndex++) ?: return
        warmPosterCategoryOnly(login, category.category_id, expectedGeneration, true)
    }

    private fun warmPosterCategoryOnly(login: LoginData, categoryId: String, expectedGeneration: Int, continueChain: Boolean) {
        if (categoryId.isBlank()) return
        val retrofit = RetrofitClient.create(login.baseUrl)
        retrofit.getVodStreams(login.username, login.password, categoryId).enqueue(object : Callback<List<MovieItem>> {
            override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                if (expectedGeneration != allPosterWarmupGeneration) return
                response.body()
                    ?.map { normalizeMovieImageUrls(it, login.baseUrl) }
                    ?.filter { it.poster().isNotBlank() }
                    ?.take(180)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { PanelImageCache.preload(this@MoviesActivity, it, PosterKind.MOVIE) }

                if (continueChain) {
                    if (PerformanceConfig.LOW_RAM) {
                        listCategories.postDelayed({ warmNextAllCategoryPoster(expectedGeneration) }, PerformanceConfig.IMAGE_WARMUP_DELAY_MS)
                    } else {
                        warmNextAllCategoryPoster(expectedGeneration)
                    }
                }
            }

            override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                if (expectedGeneration == allPosterWarmupGeneration && continueChain) {
                    listCategories.postDelayed({ warmNextAllCategoryPoster(expectedGeneration) }, 1_200L)
                }
            }
        })
    }

    private fun refreshCountsLater() {
        listCategories.postDelayed({
            updateCounts()
            updateCategoryAdapter()
        }, 450L)
    }
    private val categoryCounts = mutableListOf<Int>()
    private var selectedCategory = 0
    private var allMovies: List<MovieItem> = emptyList()

    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    private var currentSearch = ""
    private var progressiveMovieLoading = false
    private var movieCatalogResolved = false

    private fun updateCounts() {
        if (categoryCounts.isEmpty()) return

        val liveCounts = if (!kidsMode && !hotMode) {
            moviesByCategory.mapValues { it.value.size }
        } else {
            emptyMap()
        }

        val prefs = getSharedPreferences("garbevan_favorites", MODE_PRIVATE)
        val favoriteKeys = prefs.all.filter { it.value == true }.keys
        val continueKeys = continuePrefs().all.keys

        // -1 is stored when no count is known for the category yet
        categories.forEachIndexed { index, category ->
            categoryCounts[index] = when (category.category_id) {
                "virtual_releases" -> {
                    val recentCount = allMovies.count { normalizeText(it.name ?: "").contains("lancamento") }
                    if (recentCount > 0) recentCount else minOf(allMovies.size, 80)
                }
                "virtual_continue" -> allMovies.count { continueKeys.contains(continueMovieKey(it)) }
                "virtual_favorites" -> allMovies.count { favoriteKeys.contains(favoriteMovieKey(it)) }
                "virtual_recent" -> minOf(allMovies.size, 80)
                "kids_adventure", "kids_anime", "kids_cartoon", "kids_desenhos", "kids_disney" -> moviesForCategory(category).size
                "hot_xxx", "hot_brasileirinhas", "hot_gay_trans", "hot_hetero", "hot_onlyfans" -> moviesForCategory(category).size
                "all" -> if (movieCatalogResolved) allMovies.size else cachedTotalMovieCount().takeIf { it > 0 } ?: -1
                else -> liveCounts[category.category_id]
                    ?: cachedCategoryCount(category.category_id)
                    ?: if (loadingMovieCategoryIds.contains(category.category_id) || progressiveMovieLoading) -1 else 0
            }
        }
    }

    private fun movieCountPrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_movie_category_counts", MODE_PRIVATE)
    }

    private fun moviePosterPrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_movie_posters_v2_clean", MODE_PRIVATE)
    }

    private fun categoryCountKey(categoryId: String): String {
        val login = movieLogin ?: getLoginData()
        val base = login?.let { movieCacheKey(it) } ?: "default"
        return "$base|$categoryId"
    }

    private fun movieCacheKey(login: LoginData): String {
        val base = baseMovieCacheKey(login)
        return when {
            kidsMode -> "$base|kids_v3_strict"
            hotMode -> "$base|hot_v3_strict"
            else -> base
        }
    }

    private fun baseMovieCacheKey(login: LoginData): String {
        return "${login.cacheKey}|movies_full_stable_v10_clean_cover_cache"
    }

    private val serverPosterCache = mutableMapOf<Int, String>()

    private fun moviePosterKey(streamId: Int): String {
        val login = movieLogin ?: getLoginData()
        val base = login?.let { baseMovieCacheKey(it) } ?: "default"
        return "$base|poster|" + streamId
    }

    private fun cachedMoviePoster(streamId: Int): String? {
        return moviePosterPrefs()
            .getString(moviePosterKey(streamId), null)
            ?.trim()
            ?.takeIf { isUsableMoviePoster(it) }
    }

    private fun rememberMoviePoster(streamId: Int, poster: String): String {
        val clean = PanelImageCache.urlFor(poster).trim()
        if (isUsableMoviePoster(clean)) {
            serverPosterCache[streamId] = clean
            moviePosterPrefs().edit().putString(moviePosterKey(streamId), clean).apply()
        }
        return clean
    }

    private fun isUsableMoviePoster(url: String?): Boolean {
        val clean = url.orEmpty().trim().lowercase()
        if (clean.isBlank() || clean == "null" || clean == "" || clean == "") return false
        if (clean.contains("android") || clean.contains("placeholder") || clean.contains("no_image") || clean.contains("noimage") || clean.contains("default") || clean.contains("launcher")) return false
        if (clean.contains("ultimate") || clean.contains("garbevan")) return false
        if (clean.endsWith("/logo.png") || clean.endsWith("/logo.jpg") || clean.endsWith("/logo.jpeg")) return false
        return true
    }

    private fun normalizeMovieImageUrls(movie: MovieItem, baseUrl: String): MovieItem {
        return movie.copy(
            stream_icon = resolveServerImageUrl(movie.stream_icon, baseUrl),
            movie_image = resolveServerImageUrl(movie.movie_image, baseUrl),
            cover = resolveServerImageUrl(movie.cover, baseUrl),
            cover_big = resolveServerImageUrl(movie.cover_big, baseUrl),
            image = resolveServerImageUrl(movie.image, baseUrl),
            poster = resolveServerImageUrl(movie.poster, baseUrl),
            poster_url = resolveServerImageUrl(movie.poster_url, baseUrl),
            thumbnail = resolveServerImageUrl(movie.thumbnail, baseUrl),
            thumb = resolveServerImageUrl(movie.thumb, baseUrl),
            cover_image = resolveServerImageUrl(movie.cover_image, baseUrl),
            cover_url = resolveServerImageUrl(movie.cover_url, baseUrl),
            logo = resolveServerImageUrl(movie.logo, baseUrl),
            icon = resolveServerImageUrl(movie.icon, baseUrl),
            movie_icon = resolveServerImageUrl(movie.movie_icon, baseUrl)
        )
    }

    private fun normalizeMovieInfoImageUrls(info: MovieInfo?, baseUrl: String): MovieInfo? {
        if (info == null) return null
        return info.copy(
            movie_image = resolveServerImageUrl(info.movie_image, baseUrl),
            cover = resolveServerImageUrl(info.cover, baseUrl),
            cover_big = resolveServerImageUrl(info.cover_big, baseUrl),
            image = resolveServerImageUrl(info.image, baseUrl),
            poster = resolveServerImageUrl(info.poster, baseUrl),
            poster_url = resolveServerImageUrl(info.poster_url, baseUrl),
            thumbnail = resolveServerImageUrl(info.thumbnail, baseUrl),
            thumb = resolveServerImageUrl(info.thumb, baseUrl),
            cover_image = resolveServerImageUrl(info.cover_image, baseUrl),
            cover_url = resolveServerImageUrl(info.cover_url, baseUrl),
            logo = resolveServerImageUrl(info.logo, baseUrl),
            icon = resolveServerImageUrl(info.icon, baseUrl),
            movie_icon = resolveServerImageUrl(info.movie_icon, baseUrl)
        )
    }

    private fun resolveServerImageUrl(rawUrl: String?, baseUrl: String): String? {
        val clean = rawUrl.orEmpty().replace("\\/", "/").trim()
        if (clean.isBlank() || clean.equals("null", true) || clean.equals("", true)) return rawUrl
        if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) return clean
        val base = baseUrl.trim().trimEnd()
        if (base.isBlank()) return clean
        return when {
            clean.startsWith("//") -> if (base.startsWith("https://", true)) "https:${clean}" else "http:${clean}"
            clean.startsWith("/") -> base + clean
            else -> "$base/$clean"
        }
    }

    private fun saveCategoryCount(categoryId: String, count: Int) {
        if (categoryId.isBlank() || count < 0) return
        movieCountPrefs().edit().putInt(categoryCountKey(categoryId), count).apply()
    }

    private fun cachedCategoryCount(categoryId: String): Int? {
        val prefs = movieCountPrefs()
        val key = categoryCountKey(categoryId)
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }

    private fun cachedTotalMovieCount(): Int {
        return serverCategories.sumOf { cachedCategoryCount(it.category_id) ?: 0 }
    }
    private val loadingMovieCategoryIds = linkedSetOf<String>()

    private var kidsMode = false
    private var hotMode = false
}
