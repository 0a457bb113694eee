/*
 * Top-level series response bundling metadata, seasons and string-keyed episode lists.
 */
package com.garbevan.ultimate.network

data class SeriesInfoResponse(
    val info: SeriesInfo?,
    val seasons: List<SeriesSeason>?,
    val episodes: Map<String, List<SeriesEpisode>>?
)
