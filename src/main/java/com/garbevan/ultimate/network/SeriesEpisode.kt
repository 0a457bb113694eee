/*
 * Gson-mapped episode entry whose @SerializedName annotations bind snake_case JSON keys to
 * camelCase properties; every field is nullable.
 */
package com.garbevan.ultimate.network

import com.google.gson.annotations.SerializedName

data class SeriesEpisode(
    val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val info: SeriesEpisodeInfo?
)
