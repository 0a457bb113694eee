/*
 * Loads audience movies from the base-key entry in MoviePreloadStore.cache when present, otherwise
 * starts a network load for the given login.
 */
package com.garbevan.ultimate

private class LoadAudienceMoviesFromBaseCacheOrNetworkAction(
    private val baseKey: String,
    private val activity: MoviesActivity,
    private val login: MoviesActivity.LoginData,
) : () -> Unit {
    override fun invoke() {
        val baseCache = MoviePreloadStore.cache[baseKey]
        if (baseCache != null) {
            activity.applyAudienceMoviesFromBaseCache(login, baseCache)
        } else {
            activity.loadMoviesFromNetwork(login)
        }
    }
}
