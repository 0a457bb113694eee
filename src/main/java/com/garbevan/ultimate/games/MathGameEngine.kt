/*
 * Runs a multiple-choice arithmetic quiz whose round count, option count and operators depend on
 * the difficulty. The constructor builds the first question through nextRound. Each later choose
 * call scores the picked option and then either finishes the game or advances round and builds the
 * next question, so prompt, progress and cells always describe the current round.
 */
package com.garbevan.ultimate.games

import android.graphics.Color
import kotlin.math.max
import kotlin.random.Random

internal class MathGameEngine(private val difficulty: GameDifficulty) : MiniGameEngine {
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

    private var first = 1
    private var second = 1
    private var operator = "+"
    private var answer = 2
    private var options = emptyList<Int>()
    private var round = 1

    /**
     * This block is placed after the field initializers so that difficulty, optionCount and
     * totalRounds are set before nextRound reads them.
     */
    init { nextRound() }

    override val prompt: String get() = "$first $operator $second = ?"
    override val progress: String get() = "Rodada: $round/$totalRounds"

    override fun cells(): List<GameCell> =
        options.map {
            GameCell(
                text = it.toString(),
                color = Color.rgb(20, 45, 31)
            )
        }

    override fun choose(index: Int): GameAction {
        if (index !in options.indices || isComplete) return GameAction.Updated
        // A right answer adds 100. A wrong one subtracts 15 but never goes below zero, so a score
        // of 10 becomes 0.
        if (options[index] == answer) score += 100 else score = max(0, score - 15)
        // The last round is scored and then the game completes, without incrementing round past
        // totalRounds.
        if (round >= totalRounds) {
            isComplete = true
            return GameAction.Completed
        }
        round++
        nextRound()
        return GameAction.Updated
    }

    private fun nextRound() {
        when (difficulty) {
            GameDifficulty.EASY -> {
                operator = "+"
                first = Random.nextInt(1, 6)
                second = Random.nextInt(1, 6)
                answer = first + second
            }
            GameDifficulty.MEDIUM -> {
                operator = if (Random.nextBoolean()) "+" else "−"
                first = Random.nextInt(2, 11)
                // Second never exceeds first, so subtraction never goes negative; for example, a
                // first of 4 gives a second from 1 to 4.
                second = Random.nextInt(1, first + 1)
                answer = if (operator == "+") first + second else first - second
            }
            GameDifficulty.HARD -> {
                if (Random.nextInt(4) == 0) {
                    operator = "×"
                    first = Random.nextInt(2, 6)
                    second = Random.nextInt(2, 6)
                    answer = first * second
                } else {
                    operator = if (Random.nextBoolean()) "+" else "−"
                    first = Random.nextInt(5, 21)
                    second = Random.nextInt(1, first + 1)
                    answer = if (operator == "+") first + second else first - second
                }
            }
        }
        // The set drops duplicate distractors. Offsets of 1 to 5 above the answer always give five
        // non-negative candidates, so the loop can fill up to five options.
        val choices = linkedSetOf(answer)
        while (choices.size < optionCount) {
            val value = answer + Random.nextInt(1, 6) * if (Random.nextBoolean()) 1 else -1
            if (value >= 0) choices += value
        }
        options = choices.shuffled()
    }
}
