/*
 * Plays tic-tac-toe between the player (mark 1, a green X) and a CPU (mark 2, a blue circle) on a
 * 9-cell array indexed row * 3 + column. Arrow keys move a selection and confirm plays it, or a
 * tap picks and plays a cell directly. Each player move is answered by the CPU within the same
 * playAt call. finishIfNeeded detects a completed line or a full board and sets winner or draw,
 * after which any input only resets the board. Win totals are loaded from GamePreferences when the
 * view is built and reported back through registerTicWin.
 */
package com.garbevan.ultimate.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min

class TicTacToeGameView(context: Context) : BaseArcadeGameView(context) {
    /**
     * 0 is empty, 1 is the player and 2 is the CPU.
     */
    private val cells = IntArray(9)
    private var selected = 0
    private var playerWins = GamePreferences.ticPlayerWins(context)
    private var cpuWins = GamePreferences.ticCpuWins(context)
    /**
     * 0 while the round is undecided, otherwise the mark that completed a line.
     */
    private var winner = 0
    private var draw = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBoard(3, 3, boardTopReserve = 94f, bottomReserve = 26f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val statusText = when {
            winner == 1 -> "Você venceu! OK ou toque para jogar novamente"
            winner == 2 -> "A CPU venceu • OK ou toque para jogar novamente"
            draw -> "Empate • OK ou toque para jogar novamente"
            else -> "Setas + OK ou toque diretamente na casa"
        }
        drawHeader(
            canvas,
            title = "JOGO DA VELHA",
            subtitle = "Você: $playerWins  •  CPU: $cpuWins",
            hint = statusText,
        )

        paint.style = Paint.Style.FILL
        paint.color = palette.color(palette.panel)
        canvas.drawRoundRect(board, dp(9f), dp(9f), paint)
        val cellWidth = board.width() / 3f
        val cellHeight = board.height() / 3f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(4f)
        paint.color = palette.color(palette.cardStroke)
        for (i in 1..2) {
            canvas.drawLine(board.left + cellWidth * i, board.top, board.left + cellWidth * i, board.bottom, paint)
            canvas.drawLine(board.left, board.top + cellHeight * i, board.right, board.top + cellHeight * i, paint)
        }

        cells.forEachIndexed { index, value ->
            val column = index % 3
            val row = index / 3
            val left = board.left + column * cellWidth
            val top = board.top + row * cellHeight
            val inset = min(cellWidth, cellHeight) * 0.24f
            // The highlight shows only during play and while the view has focus.
            if (index == selected && winner == 0 && !draw && isFocused) {
                paint.strokeWidth = dp(5f)
                paint.color = palette.color(palette.focus)
                canvas.drawRect(left + dp(5f), top + dp(5f), left + cellWidth - dp(5f), top + cellHeight - dp(5f), paint)
            }
            when (value) {
                1 -> {
                    paint.strokeWidth = dp(8f)
                    // Round caps are used for the X only and then set back to BUTT, so other
                    // strokes keep square ends.
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.color = Color.rgb(86, 211, 116)
                    canvas.drawLine(left + inset, top + inset, left + cellWidth - inset, top + cellHeight - inset, paint)
                    canvas.drawLine(left + cellWidth - inset, top + inset, left + inset, top + cellHeight - inset, paint)
                    paint.strokeCap = Paint.Cap.BUTT
                }
                2 -> {
                    paint.strokeWidth = dp(8f)
                    paint.color = Color.rgb(91, 172, 231)
                    canvas.drawCircle(
                        left + cellWidth / 2f,
                        top + cellHeight / 2f,
                        min(cellWidth, cellHeight) * 0.27f,
                        paint,
                    )
                }
            }
        }
    }

    override fun onDirection(dx: Int, dy: Int) {
        if (winner != 0 || draw) return
        val row = selected / 3 + dy
        val column = selected % 3 + dx
        // Each axis is clamped rather than wrapped: from cell 2 (row 0, column 2), dx = 1 stays on
        // 2.
        selected = row.coerceIn(0, 2) * 3 + column.coerceIn(0, 2)
        invalidate()
    }

    override fun onConfirm() {
        if (winner != 0 || draw) resetGame() else playAt(selected)
    }

    override fun onTap(x: Float, y: Float) {
        if (winner != 0 || draw) {
            resetGame()
        } else if (board.contains(x, y)) {
            // A tap at 70% of the width gives 0.7 * 3 = 2.1, so column 2; coerceIn catches a tap
            // exactly on the right edge, which would give 3.
            val column = ((x - board.left) / (board.width() / 3f)).toInt().coerceIn(0, 2)
            val row = ((y - board.top) / (board.height() / 3f)).toInt().coerceIn(0, 2)
            selected = row * 3 + column
            playAt(selected)
        }
    }

    private fun playAt(index: Int) {
        if (index !in cells.indices || cells[index] != 0) return
        cells[index] = 1
        // A player win, or a draw from filling the board, returns before the CPU moves.
        if (finishIfNeeded(1)) return
        val cpuIndex = chooseCpuMove()
        // chooseCpuMove returns -1 only when no cell is empty, which finishIfNeeded(1) has already
        // ruled out here.
        if (cpuIndex >= 0) cells[cpuIndex] = 2
        finishIfNeeded(2)
        // Moves the selection to the first empty cell so the next confirm lands on a playable
        // square.
        selected = cells.indexOfFirst { it == 0 }.takeIf { it >= 0 } ?: selected
        invalidate()
    }

    /**
     * Order of choice: win now, block the player's win, centre, a random free corner, then any
     * random free cell.
     */
    private fun chooseCpuMove(): Int {
        findFinishingMove(2)?.let { return it }
        findFinishingMove(1)?.let { return it }
        if (cells[4] == 0) return 4
        listOf(0, 2, 6, 8).shuffled().firstOrNull { cells[it] == 0 }?.let { return it }
        return cells.indices.filter { cells[it] == 0 }.randomOrNull() ?: -1
    }

    /**
     * Each empty cell is filled for a test and set back to 0 before returning, so the board is
     * left unchanged.
     */
    private fun findFinishingMove(mark: Int): Int? {
        for (index in cells.indices) {
            if (cells[index] != 0) continue
            cells[index] = mark
            val completed = winningMark() == mark
            cells[index] = 0
            if (completed) return index
        }
        return null
    }

    private fun finishIfNeeded(mark: Int): Boolean {
        val winningMark = winningMark()
        when {
            winningMark == mark -> {
                winner = mark
                if (mark == 1) playerWins += 1 else cpuWins += 1
                GamePreferences.registerTicWin(context, mark == 1)
                invalidate()
                return true
            }
            // Checked after the win test, so a last move that completes a line counts as a win and
            // not a draw.
            cells.all { it != 0 } -> {
                draw = true
                invalidate()
                return true
            }
        }
        return false
    }

    private fun winningMark(): Int {
        // Rows, columns and diagonals, three cell indices each
        val lines = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 3, 6, 1, 4, 7, 2, 5, 8, 0, 4, 8, 2, 4, 6)
        // Eight triples: three rows, three columns and two diagonals.
        for (index in 0 until lines.size step 3) {
            val first = cells[lines[index]]
            if (first != 0 && first == cells[lines[index + 1]] && first == cells[lines[index + 2]]) {
                return first
            }
        }
        return 0
    }

    /**
     * Win totals persist across rounds, and the player always moves first after a reset.
     */
    private fun resetGame() {
        cells.fill(0)
        selected = 0
        winner = 0
        draw = false
        invalidate()
    }
}
