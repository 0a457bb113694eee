/*
 * Returns a movie's category id, or an empty string when that id is null.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal object MovieCategoryIdSelector : (MovieItem) -> String {
    override fun invoke(movie: MovieItem): String = movie.category_id.orEmpty()
}
