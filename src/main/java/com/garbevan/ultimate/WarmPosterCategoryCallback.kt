/*
 * A Retrofit callback that fills the activity's poster cache from one category's movie list. When
 * scheduleNext is set, it chains the next category's warmup 900 ms later, after either success or
 * failure. A generation that no longer matches the activity's means a newer warmup run has
 * started, so the stale response stops the chain.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarmPosterCategoryCallback(
    private val scheduleNext: Boolean,
    private val generation: Int,
    private val activity: MoviesActivity,
    private val login: MoviesActivity.LoginData
) : Callback<List<MovieItem>> {
    override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
        // Only chained runs are checked against the generation, so a one-off response always
        // caches posters.
        if (scheduleNext && generation != activity.allPosterWarmupGeneration) return
        // Keeps adult titles only in hot mode and non-adult titles otherwise, and normalizes image
        // URLs against the login base URL. It then takes the first 36 matches and caches those
        // that have a stream id and a non-blank poster.
        response.body().orEmpty()
            .asSequence()
            .filter { movie ->
                if (activity.hotMode) activity.isAdultText(movie.name.orEmpty())
                else !activity.isAdultText(movie.name.orEmpty())
            }
            .map { activity.normalizeMovieImageUrls(it, login.baseUrl) }
            .take(36)
            .forEach { movie ->
                movie.stream_id?.let { streamId ->
                    MovieImageResolver.poster(movie).takeIf { it.isNotBlank() }?.let {
                        activity.rememberMoviePoster(streamId, it)
                    }
                }
            }
        activity.categories.getOrNull(activity.selectedCategory)?.category_id
        if (scheduleNext) activity.posterWarmHandler.postDelayed({ activity.warmNextAllCategoryPoster(generation) }, 900)
    }

    override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
        // A failed category is skipped without caching anything, and the chain still moves on.
        if (scheduleNext) activity.posterWarmHandler.postDelayed({ activity.warmNextAllCategoryPoster(generation) }, 900)
    }
}
