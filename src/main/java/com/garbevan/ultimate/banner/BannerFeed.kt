/*
 * Banner list with its rotation interval in milliseconds and its origin metadata.
 */
package com.garbevan.ultimate.banner

data class BannerFeed(
    val intervalMs: Long,
    val banners: List<BannerItem>,
    val source: String,
    val mode: String = "manual",
    val automaticSource: String = "",
    val revision: String = ""
)
