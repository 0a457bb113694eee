/*
 * Immutable holder for externally sourced title, artwork, date, genre and rating text, each
 * defaulting to empty.
 */
package com.garbevan.ultimate

data class ExternalMetadata(
    val title: String = "",
    val overview: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val releaseDate: String = "",
    val genre: String = "",
    val rating: String = ""
)
