/*
 * Holds one named color scheme as color strings, plus light and MXQ flags.
 */
package com.garbevan.ultimate

import android.graphics.Color

data class GarbevanPalette(
    val id: String,
    val root: String,
    val sidebar: String,
    val panel: String,
    val card: String,
    val cardStroke: String,
    val focus: String,
    val focusFill: String,
    val text: String,
    val mutedText: String,
    val accent: String,
    val isLight: Boolean = false,
    val isMxq: Boolean = false
) {
    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    fun color(value: String): Int = Color.parseColor(value)
}
