/*
 * Series metadata parsed from JSON, with every field nullable so that absent keys read as null.
 */
package com.garbevan.ultimate.network

/**
 * The image fields marked Alternative default to null, but not every parameter has a default, so
 * there is no no-arg constructor and Gson leaves missing keys null without using these defaults.
 */
data class SeriesInfo(
    val name: String?,
    val plot: String?,
    val cover: String?,
    val cover_big: String?,
    val movie_image: String?,
    val poster_path: String?,
    val backdrop_path: String?,
    val image: String? = null,          // Alternative
    val poster: String? = null,         //Alternative 
    val poster_url: String? = null,     // Alternative
    val thumbnail: String? = null,      // Alternative
    val thumb: String? = null,          // Alternative
    val cover_image: String? = null,    // Alternative 
    val cover_url: String? = null,      // Alternative
    val logo: String? = null,           // Alternative
    val icon: String? = null,           // Alternative
    val series_icon: String? = null,    // Alternative
    val tmdb: String?,
    val tmdb_id: String?,
    val rating: String?,
    val genre: String?,
    val releaseDate: String?,
    val cast: String?,
    val director: String?
)
