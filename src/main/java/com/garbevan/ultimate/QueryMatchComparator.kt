/*
 * Wraps a base comparator and, on its ties, puts channels whose lowercase, accent-stripped name
 * starts with normalizedQuery first. Comparing bStarts to aStarts reverses Boolean order, so a
 * match (true) sorts before a non-match (false).
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.LiveChannel

internal class QueryMatchComparator(
    private val base: Comparator<LiveChannel>,
    private val activity: LiveChannelsActivity,
    private val normalizedQuery: String,
) : Comparator<LiveChannel> {
    override fun compare(a: LiveChannel, b: LiveChannel): Int {
        val primaryCompare = base.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        val aStarts = activity.lowercaseWithoutAccents(a.name ?: "").startsWith(normalizedQuery)
        val bStarts = activity.lowercaseWithoutAccents(b.name ?: "").startsWith(normalizedQuery)
        return bStarts.compareTo(aStarts)
    }
}
