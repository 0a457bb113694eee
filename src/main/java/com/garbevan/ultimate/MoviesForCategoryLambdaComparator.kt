/*
 * Puts MovieItem elements in descending order of added parsed as a Long; "200" precedes "100", and
 * unparsable or null values count as 0.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

internal class MoviesForCategoryLambdaComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues(
            (b as MovieItem).added?.toLongOrNull() ?: 0L,
            (a as MovieItem).added?.toLongOrNull() ?: 0L,
        )
    }
