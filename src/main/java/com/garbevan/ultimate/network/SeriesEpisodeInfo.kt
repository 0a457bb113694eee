/*
 * Nullable per-episode details whose property names match JSON keys directly.
 */
package com.garbevan.ultimate.network

data class SeriesEpisodeInfo(
    val plot: String?,
    val movie_image: String?,
    val duration: String?,
    val rating: String?,
    val releasedate: String?
)
