/*
 * Decides whether a channel name counts as essential. After lowercasing and stripping accents, the
 * name must contain a listed network, a state marker and an HD or SD marker, and must contain none
 * of the excluded higher-quality tags.
 */
package com.garbevan.ultimate

import java.text.Normalizer
import java.util.Locale

object LiveEssentialFilter {
    private val diacritics = Regex("\\p{M}+")
    private val networks = listOf("globo", "sbt", "record", "band")
    private val states = listOf(" rj", " rio", "rio de janeiro", " sp", " sao paulo", " mg", " minas", "minas gerais", " belo horizonte", "bh ", " es", " espirito santo", " vitoria")
    /**
     * Markers ending in a letter or digit get a lookahead that forbids a following letter, so "
     * es" matches "band es" but not "band esporte".
     */
    private val statePatterns = states.map { marker ->
        Regex(Regex.escape(marker) + if (marker.last().isLetterOrDigit()) "(?!\\p{L})" else "")
    }
    private val qualities = listOf(" hd", " sd", "-hd", "-sd", " hd ", " sd ")
    private val excludedQualities = listOf(" fhd", " full hd", " 4k", " uhd", " hevc", " h265", " h.265")

    fun matches(name: String): Boolean {
        // NFD splits accented letters into base plus mark, so "São Paulo" becomes "sao paulo".
        val normalized = Normalizer.normalize(name.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(diacritics, "")
        return networks.any { normalized.contains(it) } &&
            statePatterns.any { it.containsMatchIn(normalized) } &&
            qualities.any { normalized.contains(it) } &&
            excludedQualities.none { normalized.contains(it) }
    }
}
