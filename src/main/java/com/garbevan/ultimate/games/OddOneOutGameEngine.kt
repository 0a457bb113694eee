/*
 * Runs an odd-one-out game where each round fills a grid with one picture and hides a single
 * different picture in a random cell. Tapping that cell wins the round. init calls nextRound(), so
 * a round is ready before the first cells() call, and choose() calls it again after each hit. A
 * hit adds 100 and a miss costs 10, with the score never going below zero.
 */
package com.garbevan.ultimate.games

import android.graphics.Color
import kotlin.random.Random

internal class OddOneOutGameEngine(difficulty: GameDifficulty) : MiniGameEngine {
    override val prompt = "Encontre o diferente"
    /**
     * Together with rows, this gives the grid size: easy 3x3=9 cells, medium 4x4=16, hard 5x4=20.
     */
    override val columns = when (difficulty) {
        GameDifficulty.EASY -> 3
        GameDifficulty.MEDIUM -> 4
        GameDifficulty.HARD -> 5
    }
    private val rows = if (difficulty == GameDifficulty.EASY) 3 else 4
    private val totalRounds = when (difficulty) {
        GameDifficulty.EASY -> 5
        GameDifficulty.MEDIUM -> 8
        GameDifficulty.HARD -> 10
    }
    private val symbols = listOf(
        GameVisual.CAT to GameVisual.RABBIT,
        GameVisual.APPLE to GameVisual.PEAR,
        GameVisual.CAR to GameVisual.BUS,
        GameVisual.STAR to GameVisual.HEART,
        GameVisual.ROCKET to GameVisual.PLANET
    )
    private var round = 1
    /**
     * These values are placeholders that nextRound() overwrites during init.
     */
    private var regular = GameVisual.CIRCLE
    private var different = GameVisual.OVAL
    private var differentIndex = 0
    override var score = 0
        private set
    override var isComplete = false
        private set

    init { nextRound() }

    override val progress: String
        get() = "Rodada: $round/$totalRounds"

    override fun cells(): List<GameCell> = List(rows * columns) { index ->
        GameCell("", Color.rgb(24, 49, 34), visual = if (index == differentIndex) different else regular)
    }

    override fun choose(index: Int): GameAction {
        if (isComplete) return GameAction.Updated
        // Any index other than differentIndex counts as a miss, including one outside the grid.
        if (index == differentIndex) {
            score += 100
            // On the last round, the game completes without incrementing round, so progress ends
            // at, for example, "Rodada: 5/5". From then on, choose() ignores every tap.
            if (round >= totalRounds) {
                isComplete = true
                return GameAction.Completed
            }
            round++
            nextRound()
        } else {
            score = (score - 10).coerceAtLeast(0)
        }
        return GameAction.Updated
    }

    private fun nextRound() {
        // The pair is drawn with replacement, so two rounds in a row can use the same pair. The
        // first element of the pair is always the repeated picture.
        val pair = symbols.random()
        regular = pair.first
        different = pair.second
        differentIndex = Random.nextInt(rows * columns)
    }
}
