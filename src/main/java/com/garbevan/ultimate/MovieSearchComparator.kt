package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

/**
 * Base order decides first. A name missing from normalizedNames counts as empty, so it matches
 * only an empty compactQuery.
 */
class MovieSearchComparator(
    private val base: Comparator<MovieItem>,
    private val normalizedNames: Map<MovieItem, String>,
    private val compactQuery: String
) : Comparator<MovieItem> {
    // On a tie, names that start with the query come first.
    override fun compare(a: MovieItem, b: MovieItem): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            normalizedNames[b].orEmpty().startsWith(compactQuery),
            normalizedNames[a].orEmpty().startsWith(compactQuery)
        )
}
