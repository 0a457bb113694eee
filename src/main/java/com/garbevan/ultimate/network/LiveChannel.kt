/*
 * Describes one live channel; stream_id is its only numeric field, and every field is nullable.
 */
package com.garbevan.ultimate.network

data class LiveChannel(
    val name: String?,
    val stream_id: Int?,
    val stream_icon: String?,
    val epg_channel_id: String?,
    val category_id: String?
)
