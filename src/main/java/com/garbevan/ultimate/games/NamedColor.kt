/*
 * Pairs a display name with a colour value and the colour for text drawn on top of it.
 */
package com.garbevan.ultimate.games

import android.graphics.Color

internal data class NamedColor(val name: String, val value: Int, val textColor: Int = Color.WHITE)
