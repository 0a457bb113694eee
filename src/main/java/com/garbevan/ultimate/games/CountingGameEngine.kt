package com.garbevan.ultimate.games

import android.graphics.Color
import kotlin.math.max
import kotlin.random.Random

/**
 * Counting quiz. The scene repeats one visual sceneCount times; the options are numbers in one row.
 */
internal class CountingGameEngine(private val difficulty: GameDifficulty) : MiniGameEngine {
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

    private var scene = countingScenes.first()
    private var answer = 1
    private var options = emptyList<Int>()
    private var round = 1

    init { nextRound() }

    override val prompt: String
        get() = (if (scene.first.endsWith("as") || scene.first.endsWith("ãs")) "Quantas " else "Quantos ") + scene.first + "?"
    override val progress: String get() = "Rodada: $round/$totalRounds"
    override val sceneVisual: GameVisual get() = scene.second
    override val sceneCount: Int get() = answer

    override fun cells(): List<GameCell> =
        options.map { GameCell(text = it.toString(), color = Color.rgb(20, 45, 31)) }

    override fun choose(index: Int): GameAction {
        if (index !in options.indices || isComplete) return GameAction.Updated
        if (options[index] == answer) score += 100 else score = max(0, score - 15)
        if (round >= totalRounds) {
            isComplete = true
            return GameAction.Completed
        }
        round++
        nextRound()
        return GameAction.Updated
    }

    private fun nextRound() {
        scene = countingScenes.random()
        answer = when (difficulty) {
            GameDifficulty.EASY -> Random.nextInt(1, 6)
            GameDifficulty.MEDIUM -> Random.nextInt(1, 11)
            GameDifficulty.HARD -> Random.nextInt(5, 16)
        }
        // Distractors are answer ±1..5, never below 1, so even an answer of 1 has 2..6 to pick from.
        val choices = linkedSetOf(answer)
        while (choices.size < optionCount) {
            val value = answer + Random.nextInt(1, 6) * if (Random.nextBoolean()) 1 else -1
            if (value >= 1) choices += value
        }
        options = choices.shuffled()
    }
}
