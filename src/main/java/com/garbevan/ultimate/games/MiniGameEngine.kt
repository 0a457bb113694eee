/*
 * Contract for grid mini-games: state, text and cells to show, choose for taps, afterPause
 * defaulting to Updated, and a default white-circle scene with count zero.
 */
package com.garbevan.ultimate.games

import android.graphics.Color

internal interface MiniGameEngine {
    val columns: Int
    val score: Int
    val prompt: String
    val progress: String
    val isComplete: Boolean
    val sceneVisual: GameVisual get() = GameVisual.COLOR_CIRCLE
    val sceneColor: Int get() = Color.WHITE
    val sceneCount: Int get() = 0
    fun cells(): List<GameCell>
    fun choose(index: Int): GameAction
    fun afterPause(): GameAction = GameAction.Updated
}
