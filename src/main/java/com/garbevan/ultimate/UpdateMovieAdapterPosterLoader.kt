/*
 * Wraps the activity's server poster loading for a card as a function taking a movie and a
 * callback.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal class UpdateMovieAdapterPosterLoader(private val activity: MoviesActivity) : (MovieItem, (String) -> Unit) -> Unit {
    override fun invoke(item: MovieItem, onLoaded: (String) -> Unit) {
        activity.loadServerPosterForCard(item, onLoaded)
    }
}
