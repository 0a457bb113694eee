package com.garbevan.ultimate.network

/**
 * One row of get_vod_streams. Property names are the JSON keys; every field may be absent, so
 * all are nullable. Changes go through copy().
 */
data class MovieItem(
    val name: String? = null,
    val stream_id: Int? = null,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val container_extension: String? = null,
    val rating: String? = null,
    val added: String? = null,
    val movie_image: String? = null,
    val cover: String? = null,
    val cover_big: String? = null,
    val image: String? = null,
    val poster: String? = null,
    val poster_url: String? = null,
    val thumbnail: String? = null,
    val thumb: String? = null,
    val cover_image: String? = null,
    val cover_url: String? = null,
    val logo: String? = null,
    val icon: String? = null,
    val movie_icon: String? = null,
    val backdrop_path: String? = null,
    val tmdb: String? = null,
    val tmdb_id: String? = null
)
