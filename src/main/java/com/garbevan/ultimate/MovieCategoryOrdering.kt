/*
 * Sorts movies by their numeric added value, newest first; missing or non-numeric values sort
 * last.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

object MovieCategoryOrdering {
    fun newestAddedFirst(movies: List<MovieItem>): List<MovieItem> =
        movies.sortedByDescending { it.added?.trim()?.toLongOrNull() ?: Long.MIN_VALUE }

}
