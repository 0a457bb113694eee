/*
 * Maps a movie to its category_id, turning a null id into an empty string.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal object LoadFirstPosterCategoryIdMapper : (MovieItem) -> String {
    override fun invoke(movie: MovieItem): String = movie.category_id.orEmpty()
}
