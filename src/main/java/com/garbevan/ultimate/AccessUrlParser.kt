/*
 * Splits a full playback URL into a base URL of scheme, host and optional port, plus a username
 * and password read from its query. It returns null for blank input, for any missing part, or when
 * parsing throws.
 */
package com.garbevan.ultimate

import android.net.Uri

/**
 * Parses a full playback URL into its base URL and credentials.
 */
internal object AccessUrlParser {
    fun parse(value: String): ParsedAccessUrl? {
        val raw = value.trim()
        if (raw.isBlank()) return null
        return runCatching {
            val uri = Uri.parse(raw)
            // Each field takes the first of its three query names that is present, so a URL with
            // both username and user uses username.
            val username = uri.getQueryParameter("username")
                ?: uri.getQueryParameter("user")
                ?: uri.getQueryParameter("usuario")
                ?: ""
            val password = uri.getQueryParameter("password")
                ?: uri.getQueryParameter("pass")
                ?: uri.getQueryParameter("senha")
                ?: ""
            val scheme = uri.scheme.orEmpty()
            val host = uri.host.orEmpty()
            if (scheme.isBlank() || host.isBlank() || username.isBlank() || password.isBlank()) {
                null
            } else {
                val port = if (uri.port > 0) ":${uri.port}" else ""
                ParsedAccessUrl(
                    baseUrl = "$scheme://$host$port/",
                    user = username,
                    pass = password,
                )
            }
        }.getOrNull()
    }
}
