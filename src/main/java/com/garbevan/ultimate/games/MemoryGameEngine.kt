/*
 * Runs a card-matching game in which shuffled pairs of theme items are dealt face down and choose
 * reveals cards two at a time. A match is marked at once. A mismatch returns a Pause, and choose
 * then ignores taps until afterPause hides both cards. The score starts at 1000, loses 8 for each
 * pair turned without dropping below 100, and gains 80 for each match.
 */
package com.garbevan.ultimate.games

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min

internal class MemoryGameEngine(
    difficulty: GameDifficulty,
    theme: MemoryTheme
) : MiniGameEngine {
    private val requestedPairCount = when (difficulty) {
        GameDifficulty.EASY -> 3
        GameDifficulty.MEDIUM -> 6
        GameDifficulty.HARD -> 8
    }
    override val columns = when (difficulty) {
        GameDifficulty.EASY -> 3
        GameDifficulty.MEDIUM, GameDifficulty.HARD -> 4
    }

    private val selectedItems = memoryCatalog.getValue(theme).shuffled()
    /**
     * The pair count is capped by the catalog size, so a theme with fewer items than requested
     * yields fewer pairs.
     */
    private val pairCount = min(requestedPairCount, selectedItems.size)

    private val values =
        selectedItems
            .take(pairCount)
            .flatMap { listOf(it, it) }
            .shuffled()

    private val revealed = BooleanArray(values.size)
    private val matched = BooleanArray(values.size)
    private var first = -1
    private var second = -1
    private var pairs = 0
    private var moves = 0

    override var score = 1000
        private set
    override val isComplete: Boolean get() = pairs == pairCount
    override val prompt: String = "Encontre os pares • ${theme.title}"
    override val progress: String get() = "Pares: $pairs/$pairCount  •  Jogadas: $moves"

    override fun cells(): List<GameCell> = values.mapIndexed { index, item ->
        val visible = revealed[index] || matched[index]
        GameCell(
            text = if (visible) "" else "?",
            color = when {
                matched[index] -> Color.rgb(18, 82, 46)
                visible -> Color.rgb(43, 66, 54)
                else -> Color.rgb(15, 25, 20)
            },
            hidden = !visible,
            accent = matched[index],
            disabled = matched[index],
            visual = when {
                visible -> item.visual
                else -> GameVisual.NONE
            }
        )
    }

    override fun choose(index: Int): GameAction {
        // This ignores out-of-range, matched or already revealed cards, and any tap while a
        // mismatched pair waits for afterPause.
        if (index !in values.indices || matched[index] || revealed[index] || second >= 0) {
            return GameAction.Updated
        }
        revealed[index] = true
        if (first < 0) {
            first = index
            return GameAction.Updated
        }
        second = index
        moves++
        score = max(100, score - 8)
        // Cards match by visual, not by name. Matched cards clear revealed because matched alone
        // keeps them visible.
        return if (values[first].visual == values[second].visual) {
            matched[first] = true
            matched[second] = true
            revealed[first] = false
            revealed[second] = false
            first = -1
            second = -1
            pairs++
            score += 80
            if (isComplete) GameAction.Completed else GameAction.Updated
        } else {
            GameAction.Pause(700)
        }
    }

    override fun afterPause(): GameAction {
        if (first >= 0) revealed[first] = false
        if (second >= 0) revealed[second] = false
        first = -1
        second = -1
        return GameAction.Updated
    }
}
