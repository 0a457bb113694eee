/*
 * Orders movies by name, ignoring case and surrounding whitespace, so that "  avatar" and "Avatar"
 * compare equal.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieItem

import java.util.Locale

internal class MovieNameComparator : Comparator<MovieItem> {
    override fun compare(left: MovieItem, right: MovieItem): Int {
        // A null name becomes the empty string, so unnamed movies sort before every named one.
        return compareValues(
            left.name.orEmpty().lowercase(Locale.ROOT).trim(),
            right.name.orEmpty().lowercase(Locale.ROOT).trim()
        )
    }
}
