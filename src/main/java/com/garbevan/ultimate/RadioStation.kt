/*
 * Immutable station record with display text, stream address and logo address.
 */
package com.garbevan.ultimate

data class RadioStation(
    val id: String,
    val name: String,
    val category: String,
    val region: String,
    val state: String,
    val streamUrl: String,
    val logoUrl: String
)
