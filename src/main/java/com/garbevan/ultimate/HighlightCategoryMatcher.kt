/*
 * Finds the index of the candidate that best matches a requested category id or name. It tries a
 * trimmed, case-insensitive id match first, then an exact normalized name, then a substring match
 * in either direction, and returns -1 if nothing matches.
 */
package com.garbevan.ultimate

import java.text.Normalizer
import java.util.Locale

object HighlightCategoryMatcher {

    data class Candidate(
        val id: String,
        val name: String
    )

    fun findPosition(
        requestedName: String,
        requestedId: String = "",
        candidates: List<Candidate>
    ): Int {
        if (candidates.isEmpty()) return -1

        val safeId = requestedId.trim()
        if (safeId.isNotBlank()) {
            val byId = candidates.indexOfFirst {
                it.id.trim().equals(safeId, ignoreCase = true)
            }
            if (byId >= 0) return byId
        }

        val normalizedRequest = normalize(requestedName)
        if (normalizedRequest.isBlank()) return -1

        val exactByName = candidates.indexOfFirst {
            normalize(it.name) == normalizedRequest
        }
        if (exactByName >= 0) return exactByName

        /**
         * The blank check is needed because every string contains an empty one, so a blank
         * candidate name would otherwise match any request.
         */
        return candidates.indexOfFirst {
            val candidate = normalize(it.name)
            candidate.isNotBlank() &&
                (candidate.contains(normalizedRequest) || normalizedRequest.contains(candidate))
        }
    }

    /**
     * Accents are removed after CategoryDisplayText.repair, the text is lowercased with the root
     * locale and whitespace is collapsed, so "  Ação   Kids " becomes "acao kids".
     */
    private fun normalize(value: String): String {
        return Normalizer.normalize(CategoryDisplayText.repair(value), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
