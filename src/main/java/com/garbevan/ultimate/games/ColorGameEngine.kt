package com.garbevan.ultimate.games

import android.graphics.Color
import kotlin.math.max

/**
 * Colour quiz. The scene shows the target colour; the options are named circles in one row.
 */
internal class ColorGameEngine(difficulty: GameDifficulty) : MiniGameEngine {
    private val totalRounds = when (difficulty) {
        GameDifficulty.EASY -> 5
        GameDifficulty.MEDIUM -> 8
        GameDifficulty.HARD -> 10
    }
    private val optionCount = when (difficulty) {
        GameDifficulty.EASY -> 3
        GameDifficulty.MEDIUM -> 4
        GameDifficulty.HARD -> 5
    }

    override val columns: Int = optionCount
    override var score: Int = 0
        private set
    override var isComplete: Boolean = false
        private set

    private var target = gameColors.first()
    private var options = emptyList<NamedColor>()
    private var round = 1

    init { nextRound() }

    override val prompt: String get() = "Qual círculo tem esta cor?"
    override val progress: String get() = "Rodada: $round/$totalRounds"
    override val sceneColor: Int get() = target.value
    override val sceneCount: Int get() = 1

    override fun cells(): List<GameCell> =
        options.map {
            GameCell(
                text = it.name,
                color = Color.rgb(20, 45, 31),
                textColor = it.textColor,
                visual = GameVisual.COLOR_CIRCLE,
                visualColor = it.value
            )
        }

    override fun choose(index: Int): GameAction {
        if (index !in options.indices || isComplete) return GameAction.Updated
        if (options[index] == target) score += 100 else score = max(0, score - 15)
        if (round >= totalRounds) {
            isComplete = true
            return GameAction.Completed
        }
        round++
        nextRound()
        return GameAction.Updated
    }

    private fun nextRound() {
        val picked = gameColors.shuffled().take(optionCount)
        target = picked.random()
        options = picked
    }
}
