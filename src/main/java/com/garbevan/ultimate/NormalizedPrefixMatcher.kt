/*
 * A predicate that is true for keys starting with the normalized text followed by a pipe.
 */
package com.garbevan.ultimate

internal class NormalizedPrefixMatcher(private val normalized: String) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = key.startsWith("$normalized|")
}
