/*
 * Runs a matching puzzle: the player picks a picture from the shuffled upper half, then taps the
 * slot with the same picture in the fixed-order lower half. cells() returns pieceCount pieces
 * followed by pieceCount targets, and choose() relies on that layout to tell which half was
 * tapped. selectedPiece carries the first tap over to the second and also switches the prompt. A
 * correct match adds 120 and clears the selection, while a wrong one costs 15, with the score
 * floored at zero.
 */
package com.garbevan.ultimate.games

import android.graphics.Color

internal class PuzzleGameEngine(difficulty: GameDifficulty) : MiniGameEngine {
    private val pieceCount = when (difficulty) {
        GameDifficulty.EASY -> 4
        GameDifficulty.MEDIUM -> 6
        GameDifficulty.HARD -> 9
    }
    /**
     * Since 4/2, 6/3 and 9/3 divide evenly, each half fills whole rows, and the targets start on a
     * fresh row.
     */
    override val columns = if (pieceCount == 4) 2 else 3
    override val prompt: String
        get() = if (selectedPiece >= 0) "Agora escolha o desenho igual na parte de baixo" else "Escolha um desenho e encontre o par"
    /**
     * The first 4, 6 or 9 visuals are all distinct, so each piece matches exactly one target.
     */
    private val availableVisuals = listOf(
        GameVisual.CAT, GameVisual.RABBIT, GameVisual.APPLE,
        GameVisual.BANANA, GameVisual.CAR, GameVisual.ROCKET,
        GameVisual.TURTLE, GameVisual.STAR, GameVisual.ELEPHANT
    ).take(pieceCount)
    /**
     * pieces is a permutation of availableVisuals. usedPieces is indexed like pieces, and
     * completedTargets like availableVisuals.
     */
    private val pieces = availableVisuals.shuffled()
    private val usedPieces = BooleanArray(pieceCount)
    private val completedTargets = BooleanArray(pieceCount)
    private var selectedPiece = -1
    private var placed = 0
    private var attempts = 0
    override var score = 0
        private set
    /**
     * Each success increments placed once and marks one new target, so placed reaches pieceCount
     * exactly when every target is filled.
     */
    override val isComplete: Boolean
        get() = placed == pieceCount

    override val progress: String
        get() = "Pares: $placed/$pieceCount  •  Tentativas: $attempts"

    // Shuffled pieces come first, followed by the target slots in their fixed order.
    override fun cells(): List<GameCell> = buildList {
        pieces.forEachIndexed { index, visual ->
            add(
                GameCell(
                    text = "",
                    color = if (usedPieces[index]) Color.rgb(6, 12, 8) else Color.rgb(22, 54, 35),
                    accent = index == selectedPiece,
                    disabled = usedPieces[index],
                    visual = if (usedPieces[index]) GameVisual.NONE else visual
                )
            )
        }
        availableVisuals.forEachIndexed { index, visual ->
            add(
                GameCell(
                    text = "",
                    color = if (completedTargets[index]) Color.rgb(18, 82, 46) else Color.rgb(13, 24, 17),
                    accent = completedTargets[index],
                    visual = visual,
                    ghost = !completedTargets[index]
                )
            )
        }
    }

    override fun choose(index: Int): GameAction {
        // Out-of-range taps change nothing and are not counted as attempts.
        if (index !in 0 until pieceCount * 2) return GameAction.Updated
        if (index < pieceCount) {
            // A used piece cannot be selected again. Tapping another unused piece replaces the
            // current selection.
            if (!usedPieces[index]) selectedPiece = index
            return GameAction.Updated
        }
        // Tapping a target with no piece selected is ignored and does not count as an attempt.
        if (selectedPiece < 0) return GameAction.Updated
        // For example, with 4 pieces, cell index 5 maps to targetIndex 1.
        val targetIndex = index - pieceCount
        // This counter also counts taps on an already-completed target, which score as a wrong
        // match.
        attempts++
        return if (!completedTargets[targetIndex] && pieces[selectedPiece] == availableVisuals[targetIndex]) {
            usedPieces[selectedPiece] = true
            completedTargets[targetIndex] = true
            selectedPiece = -1
            placed++
            score += 120
            if (isComplete) GameAction.Completed else GameAction.Updated
        } else {
            // On a miss, the selection stays in place, so the player can try another target
            // without picking the piece again.
            score = (score - 15).coerceAtLeast(0)
            GameAction.Updated
        }
    }
}
