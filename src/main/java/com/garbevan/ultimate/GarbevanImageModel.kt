package com.garbevan.ultimate

/**
 * The Glide model for an image URL: escaped slashes undone and spaces trimmed. Blank or the text
 * "null" gives null, so Glide shows the placeholder or error drawable.
 */
object GarbevanImageModel {
    fun from(url: String?): String? {
        val value = url.orEmpty().replace("\\/", "/").trim()
        return if (value.isBlank() || value.equals("null", ignoreCase = true)) null else value
    }
}
