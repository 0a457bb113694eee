/*
 * Three difficulty levels, each carrying a Portuguese title string.
 */
package com.garbevan.ultimate.games

enum class GameDifficulty(val title: String) {
    EASY("Fácil"), MEDIUM("Médio"), HARD("Difícil")
}
