/*
 * Hashes the trimmed server, base URL and credentials into a lowercase hex SHA-256 fingerprint,
 * and reports that a catalog handoff is needed only when two non-blank fingerprints differ.
 */
package com.garbevan.ultimate

import java.security.MessageDigest

internal object AccessHandoffPolicy {
    fun fingerprint(
        server: String,
        baseUrl: String,
        username: String,
        password: String,
    ): String {
        // Each part is trimmed before joining, so values that differ only in surrounding spaces
        // give the same fingerprint.
        val source = listOf(server, baseUrl, username, password)
            .joinToString("|") { it.trim() }
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    fun requiresCatalogHandoff(
        before: String,
        after: String,
    ): Boolean =
        before.isNotBlank() &&
            after.isNotBlank() &&
            before != after
}
