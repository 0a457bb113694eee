/*
 * Describes one season of a series; Gson maps the JSON key season_number to seasonNumber.
 */
package com.garbevan.ultimate.network

import com.google.gson.annotations.SerializedName

data class SeriesSeason(
    val id: Int?,
    val name: String?,
    @SerializedName("season_number") val seasonNumber: Int?,
    val episode_count: Int?,
    val cover: String?
)
