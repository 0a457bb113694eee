package com.garbevan.ultimate.games

/**
 * What a grid engine asks its host to do after a move: redraw, end the game, or wait delayMs before
 * calling afterPause.
 */
sealed interface GameAction {
    data object Updated : GameAction
    data object Completed : GameAction
    data class Pause(val delayMs: Long) : GameAction
}
