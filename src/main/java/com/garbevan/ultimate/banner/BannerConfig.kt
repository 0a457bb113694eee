/*
 * Banner constants: the log tag, rotation interval bounds (10 to 30 s, default 10 s), HTTP
 * timeouts and the feed endpoint.
 */
package com.garbevan.ultimate.banner

object BannerConfig {
    const val LOG_TAG = "GarbevanBanner"

    const val DEFAULT_INTERVAL_MS = 10_000L
    const val MIN_INTERVAL_MS = 10_000L
    const val MAX_INTERVAL_MS = 30_000L

    const val CONNECT_TIMEOUT_SECONDS = 12L
    const val READ_TIMEOUT_SECONDS = 20L

    fun feedUrl(): String = "https://panel.example/panel?action=banner_feed"
}
