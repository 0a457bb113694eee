/*
 * Wraps another channel comparator and, only when it reports a tie, orders by raw channel name,
 * treating null names as empty strings.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.LiveChannel

internal class NameTiebreakComparator(private val base: Comparator<LiveChannel>) : Comparator<LiveChannel> {
    override fun compare(a: LiveChannel, b: LiveChannel): Int {
        val primaryCompare = base.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        return (a.name ?: "").compareTo(b.name ?: "")
    }
}
