/*
 * Combines a catalog record with an optional external record field by field, then cleans every
 * field: titles and synopses are trimmed, genres are deduplicated and capped, years shrink to a
 * four-digit year and ratings become a one-decimal score out of 10 with a comma. metaLine runs the
 * same normalize step and joins the non-blank pieces into one display line.
 */
package com.garbevan.ultimate

import java.util.Locale

/**
 * Merges catalog metadata with external metadata, keeping catalog values
 * wherever the external ones are blank, and normalizes the result.
 */
object HomeMetadataMergePolicy {
    fun merge(
        catalog: HomeContentMetadata,
        external: HomeContentMetadata?
    ): HomeContentMetadata {
        if (external == null) return normalize(catalog)
        // Fallback is decided on raw values before normalizing, so an external rating such as
        // "N/A" still beats the catalog one and then normalizes to empty.
        return normalize(HomeContentMetadata(
            title = external.title.ifBlank { catalog.title },
            synopsis = external.synopsis.ifBlank { catalog.synopsis },
            year = external.year.ifBlank { catalog.year },
            genre = external.genre.ifBlank { catalog.genre },
            rating = external.rating.ifBlank { catalog.rating }
        ))
    }

    fun normalize(value: HomeContentMetadata): HomeContentMetadata {
        // Example: "Action / Drama|action" yields "Action, Drama"; the first spelling of a genre
        // wins, and at most three genres remain.
        val genres = value.genre
            .split(',', '/', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(3)
            .joinToString(", ")

        return value.copy(
            title = value.title.trim(),
            synopsis = value.synopsis.trim(),
            year = releaseYear(value.year),
            genre = genres,
            rating = normalizedRating(value.rating)
        )
    }

    fun metaLine(value: HomeContentMetadata): String {
        val metadata = normalize(value)
        return listOfNotNull(
            metadata.year.ifBlank { null },
            metadata.genre.ifBlank { null },
            metadata.rating.ifBlank { null }?.let { "★ $it" }
        ).joinToString("  •  ")
    }

    fun releaseYear(value: String): String {
        return Regex("(?:19|20)\\d{2}").find(value)?.value.orEmpty()
    }

    fun normalizedRating(value: String): String {
        val raw = Regex("\\d+(?:[.,]\\d+)?").find(value)?.value ?: return ""
        val parsed = raw.replace(',', '.').toDoubleOrNull() ?: return ""
        if (parsed <= 0.0) return ""
        // Ratings on a 100-point scale are brought down to a 10-point scale
        val normalized = if (parsed > 10.0 && parsed <= 100.0) parsed / 10.0 else parsed
        if (normalized > 10.0) return ""
        // Example: "85%" parses to 85.0, is scaled to 8.5 and becomes "8,5", which this method
        // turns back into "8,5" on a second pass.
        return String.format(Locale.US, "%.1f", normalized).replace('.', ',')
    }
}
