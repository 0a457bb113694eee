/*
 * Holds one programme guide entry, with every field, timestamps included, a nullable string.
 */
package com.garbevan.ultimate.network

data class EpgListing(
    val id: String?,
    val title: String?,
    val description: String?,
    val start: String?,
    val end: String?,
    val start_timestamp: String?,
    val stop_timestamp: String?
)
