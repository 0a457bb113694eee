/*
 * Breaks ties from baseComparator by ranking movies whose normalized name contains year first; a
 * blank year makes this step compare equal. For example, with year "1999" a normalized name
 * "matrix1999" goes before "matrix". Names come only from normalizedNames, never from the movie
 * itself.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal class SortMovieSearchMatchesYearComparator<T>(
                private val baseComparator: Comparator<T>,
                private val normalizedNames: Map<MovieItem, String>,
                private val year: String,
            ) : Comparator<T> {
                override fun compare(a: T, b: T): Int = baseComparator.compare(a, b)
                    .takeIf { it != 0 }
                    ?: compareValues(
                        year.isNotBlank() && (normalizedNames[b as MovieItem] ?: "").contains(year),
                        year.isNotBlank() && (normalizedNames[a as MovieItem] ?: "").contains(year),
                    )
            }
