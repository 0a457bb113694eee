/*
 * Exposes the activity's favorite movie keys as a function that reads them on each call.
 */
package com.garbevan.ultimate

internal class UpdateMovieAdapterFavoriteKeys(private val activity: MoviesActivity) : () -> Set<String> {
    override fun invoke(): Set<String> = activity.favoriteMovieKeys()
}
