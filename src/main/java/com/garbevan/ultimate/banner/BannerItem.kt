/*
 * One banner's text, image and action. Content details default to empty strings, and enabled
 * defaults to true.
 */
package com.garbevan.ultimate.banner

data class BannerItem(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String,
    val image: String,
    val action: String,
    val contentId: String = "",
    val year: String = "",
    val genre: String = "",
    val rating: String = "",
    val enabled: Boolean = true
)
