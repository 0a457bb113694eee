/*
 * Ranks movies whose precomputed normalized name equals compactQuery ahead of the rest; a movie
 * missing from normalizedNames is treated as an empty name, which matches only an empty query.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

private class SortMovieSearchMatchesComparator<T>(
                private val normalizedNames: Map<MovieItem, String>,
                private val compactQuery: String,
            ) : Comparator<T> {
                override fun compare(a: T, b: T): Int = compareValues(
                    (normalizedNames[b as MovieItem] ?: "") == compactQuery,
                    (normalizedNames[a as MovieItem] ?: "") == compactQuery,
                )
            }
