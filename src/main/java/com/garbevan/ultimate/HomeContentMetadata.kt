/*
 * Data holder for a title's descriptive fields, each defaulting to empty.
 */
package com.garbevan.ultimate

data class HomeContentMetadata(
    val title: String = "",
    val synopsis: String = "",
    val year: String = "",
    val genre: String = "",
    val rating: String = ""
)
