/*
 * Matches media titles loosely: clean strips bracketed text, quality tags, parenthesised tags or
 * years, dubbing labels, leading hashes, a trailing year and separators; normalize then turns the
 * result into a lowercase, accent-free hyphen slug, and matches compares the slugs of both sides.
 */
package com.garbevan.ultimate

import java.text.Normalizer
import java.util.Locale

object MetadataTitlePolicy {
    /**
     * Example: "Filme Exemplo 2021 [HD]" loses the bracket, then the space-preceded trailing year,
     * giving "Filme Exemplo".
     */
    fun clean(value: String): String {
        return value
            .replace(Regex("\\[[^]]+]"), " ")
            .replace(Regex("\\([^)]*\\b(CAM|TS|HDTS|FHD|HD|4K|DUB|LEG|DUAL|202[0-9]|19[0-9]{2})\\b[^)]*\\)", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\b(CAM|TS|HDTS|FHD|HD|4K|DUB|LEG|DUAL|BLURAY|WEB-DL)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("^\\s*#+"), " ")
            .replace(Regex("\\b(LEGENDADO|DUBLADO|NACIONAL|LANÇAMENTO|LANCAMENTO)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+(?:19|20)\\d{2}\\s*$"), " ")
            .replace(Regex("[._|]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
    }

    fun matches(query: String, candidate: String): Boolean {
        val q = normalize(clean(query))
        val c = normalize(clean(candidate))
        if (q.isBlank() || c.isBlank()) return false
        if (q == c) return true
        // Below three characters only exact equality counts; otherwise containment either way
        // matches, so "filme" matches "filme-exemplo".
        if (q.length < 3 || c.length < 3) return false
        return c.contains(q) || q.contains(c)
    }
}
