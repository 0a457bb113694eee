/*
 * Applies the exact cacheKey entry from MoviePreloadStore when present; otherwise hands off to the
 * activity's base-cache-or-network loader.
 */
package com.garbevan.ultimate

private class LoadMoviesCacheAction(
    private val cacheKey: String,
    private val activity: MoviesActivity,
    private val login: MoviesActivity.LoginData,
) : () -> Unit {
    override fun invoke() {
        val cache = MoviePreloadStore.cache[cacheKey]
        if (cache != null) {
            activity.applyCachedMovies(login, cache)
        } else {
            activity.loadAudienceMoviesFromBaseCacheOrNetwork(login)
        }
    }
}
