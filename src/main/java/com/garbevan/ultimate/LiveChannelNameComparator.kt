/*
 * Orders live channels by name, ignoring case and surrounding whitespace. A null name becomes
 * empty and so sorts before every non-empty name.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.LiveChannel
import java.util.Comparator

internal class LiveChannelNameComparator : Comparator<LiveChannel> {
    override fun compare(first: LiveChannel, second: LiveChannel): Int {
        val firstNorm = first.name.orEmpty().lowercase().trim()
        val secondNorm = second.name.orEmpty().lowercase().trim()
        return compareValues(firstNorm, secondNorm)
    }
}
