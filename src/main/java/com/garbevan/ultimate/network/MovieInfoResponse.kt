/*
 * Pairs a movie's info with a MovieItem, either of which may be null.
 */
package com.garbevan.ultimate.network

data class MovieInfoResponse(
    val info: MovieInfo?,
    val movie_data: MovieItem?
)
