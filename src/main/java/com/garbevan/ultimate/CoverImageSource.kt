/*
 * Normalized image URL, its source field name, and trimmed raw value.
 */
package com.garbevan.ultimate

data class CoverImageSource(
    val url: String,
    val field: String,
    val original: String
)
