/*
 * Describes one movie's details as decoded from JSON, with every property nullable; the many
 * image-related properties each map to their own JSON key.
 */
package com.garbevan.ultimate.network

import com.google.gson.annotations.SerializedName

data class MovieInfo(
    val name: String?,
    val plot: String?,
    val rating: String?,
    val movie_image: String?,
    val cover: String?,
    val cover_big: String?,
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
    val movie_icon: String? = null,
    val tmdb: String?,
    val tmdb_id: String?,
    val genre: String?,
    @SerializedName(value = "releasedate", alternate = ["release_date"]) val releasedate: String?,
    val director: String?,
    val cast: String?
)
