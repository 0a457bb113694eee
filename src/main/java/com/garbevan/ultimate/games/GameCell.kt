/*
 * Immutable description of one board cell: its label, background and text colours, state flags
 * (hidden, disabled, accent, ghost) and an optional coloured visual.
 */
package com.garbevan.ultimate.games

import android.graphics.Color

data class GameCell(
    val text: String,
    val color: Int = Color.rgb(24, 34, 28),
    val textColor: Int = Color.WHITE,
    val hidden: Boolean = false,
    val disabled: Boolean = false,
    val accent: Boolean = false,
    val visual: GameVisual = GameVisual.NONE,
    val visualColor: Int = Color.WHITE,
    val ghost: Boolean = false
)
