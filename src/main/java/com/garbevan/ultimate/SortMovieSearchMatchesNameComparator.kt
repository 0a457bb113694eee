/*
 * Breaks ties from baseComparator by ascending name, with null names as empty strings; the
 * comparison is case-sensitive, so "Zed" sorts before "apple".
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal class SortMovieSearchMatchesNameComparator<T>(
                private val baseComparator: Comparator<T>,
            ) : Comparator<T> {
                override fun compare(a: T, b: T): Int = baseComparator.compare(a, b)
                    .takeIf { it != 0 }
                    ?: compareValues((a as MovieItem).name ?: "", (b as MovieItem).name ?: "")
            }
