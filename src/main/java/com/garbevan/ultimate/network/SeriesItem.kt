/*
 * Describes one series record with its id, name, category, rating and modification time, plus many
 * nullable image fields for artwork.
 */
package com.garbevan.ultimate.network

/**
 * The image fields from image through series_icon default to null, so building one in code needs
 * only the first seven and last five arguments.
 */
data class SeriesItem(
    val name: String?,
    val series_id: Int?,
    val cover: String?,
    val cover_big: String?,
    val movie_image: String?,
    val poster_path: String?,
    val backdrop_path: String?,
    val image: String? = null,
    val poster: String? = null,
    val poster_url: String? = null,
    val thumbnail: String? = null,
    val thumb: String? = null,
    val cover_image: String? = null,
    val cover_url: String? = null,
    val logo: String? = null,
    val icon: String? = null,
    val series_icon: String? = null,
    val tmdb: String?,
    val tmdb_id: String?,
    val category_id: String?,
    val rating: String?,
    val last_modified: String?
)
