/*
 * Turns CoverImageLoader poster and backdrop sources for movies and series into plain URL strings.
 * Each overload returns an empty string when no source is found, so callers never receive null.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.MovieInfo
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.SeriesInfo
import com.garbevan.ultimate.network.SeriesItem

object MovieImageResolver {
    fun poster(movie: MovieItem): String = CoverImageLoader.moviePosterSource(movie)?.url ?: ""
    fun poster(info: MovieInfo?, fallback: MovieItem? = null): String = CoverImageLoader.moviePosterSource(info, fallback)?.url ?: ""
    /**
     * Passing null info leaves only the item's own fields for movieBackdropSource to use.
     */
    fun backdrop(movie: MovieItem): String = CoverImageLoader.movieBackdropSource(null, movie)?.url ?: ""
    fun backdrop(info: MovieInfo?, fallback: MovieItem? = null): String = CoverImageLoader.movieBackdropSource(info, fallback)?.url ?: ""
    fun poster(series: SeriesItem): String = CoverImageLoader.seriesPosterSource(series)?.url ?: ""
    fun poster(info: SeriesInfo?, fallback: SeriesItem? = null): String = CoverImageLoader.seriesPosterSource(info, fallback)?.url ?: ""
    fun backdrop(info: SeriesInfo?, fallback: SeriesItem? = null): String = CoverImageLoader.seriesBackdropSource(info, fallback)?.url ?: ""
}
