/*
 * Turns a possibly null image URL into a trimmed string, empty for null.
 */
package com.garbevan.ultimate

object PanelImageUrl {

    fun urlFor(rawUrl: String?): String = rawUrl.orEmpty().trim()
}
