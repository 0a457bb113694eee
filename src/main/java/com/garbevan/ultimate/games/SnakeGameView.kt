/*
 * Runs a snake game on an 18 by 11 grid. Each segment is stored as one cell index (y * columns +
 * x) in a fixed array, and the first length entries run from head to tail. Sizing the view lays
 * out the board and starts the first game; from then on a posted Runnable calls advance every 165
 * ms. Each advance moves the head, checks walls and self-collision, grows and scores on food, and
 * reposts itself. Direction, confirm and pause input only queue a direction or stop and restart
 * that tick.
 */
package com.garbevan.ultimate.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.random.Random

class SnakeGameView(context: Context) : BaseArcadeGameView(context) {
    private val columns = 18
    private val rows = 11
    /**
     * Holds up to 198 cells, but only indices below length are live, with the head at index 0.
     */
    private val body = IntArray(columns * rows)
    private var length = 4
    private var directionX = 1
    private var directionY = 0
    /**
     * Queued direction, copied into directionX/Y at the start of each tick, so several presses
     * within one tick collapse into the last one.
     */
    private var nextDirectionX = 1
    private var nextDirectionY = 0
    private var food = 0
    private var score = 0
    private var record = GamePreferences.arcadeRecord(context, KidsGameType.SNAKE)
    private var paused = false
    private var gameOver = false
    /**
     * Set by resetGame, so later size changes re-lay out the board without restarting a running
     * game.
     */
    private var initialized = false
    private val tick = object : Runnable {
        override fun run() {
            advance()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBoard(columns, rows, boardTopReserve = 88f, bottomReserve = 20f)
        if (!initialized && w > 0 && h > 0) resetGame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val statusText = when {
            gameOver -> "Fim de jogo • OK ou toque para reiniciar"
            paused -> "Pausado • OK ou toque para continuar"
            else -> "Setas ou deslize para mover • OK ou toque pausa"
        }
        drawHeader(canvas, "SNAKE", "Pontos: $score  •  Recorde: $record", statusText)

        paint.style = Paint.Style.FILL
        paint.color = palette.color(palette.panel)
        canvas.drawRoundRect(board, dp(8f), dp(8f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2f)
        paint.color = palette.color(palette.cardStroke)
        canvas.drawRoundRect(board, dp(8f), dp(8f), paint)

        val cellWidth = board.width() / columns
        val cellHeight = board.height() / rows
        repeat(length) { index ->
            val cell = body[index]
            val x = cell % columns
            val y = cell / columns
            // The head gets a smaller inset, so it is drawn slightly larger and in the focus
            // colour.
            val inset = dp(if (index == 0) 1.5f else 2.5f)
            paint.style = Paint.Style.FILL
            paint.color = if (index == 0) palette.color(palette.focus) else Color.rgb(61, 190, 92)
            canvas.drawRoundRect(
                board.left + x * cellWidth + inset,
                board.top + y * cellHeight + inset,
                board.left + (x + 1) * cellWidth - inset,
                board.top + (y + 1) * cellHeight - inset,
                dp(3f),
                dp(3f),
                paint,
            )
        }

        val foodX = food % columns
        val foodY = food / columns
        // Food is a red circle centred in its cell with a small green oval leaf above and to the
        // right.
        val centerX = board.left + (foodX + 0.5f) * cellWidth
        val centerY = board.top + (foodY + 0.5f) * cellHeight
        paint.color = Color.rgb(232, 65, 72)
        canvas.drawCircle(centerX, centerY, min(cellWidth, cellHeight) * 0.30f, paint)
        paint.color = Color.rgb(72, 175, 79)
        canvas.drawOval(
            centerX,
            centerY - cellHeight * 0.34f,
            centerX + cellWidth * 0.24f,
            centerY - cellHeight * 0.12f,
            paint,
        )
    }

    override fun onDirection(dx: Int, dy: Int) {
        if (gameOver) return
        // Compares against the committed direction, not the queued one: while moving right (1, 0),
        // an input of (-1, 0) is ignored.
        if (dx == -directionX && dy == -directionY) return
        nextDirectionX = dx
        nextDirectionY = dy
        if (paused) {
            paused = false
            scheduleTick()
        }
        invalidate()
    }

    override fun onConfirm() {
        if (gameOver) {
            resetGame()
        } else {
            paused = !paused
            if (paused) removeCallbacks(tick) else scheduleTick()
            invalidate()
        }
    }

    override fun onHostPause() {
        // A finished game is left as is; otherwise the game is paused, so it waits for input
        // instead of resuming on its own.
        if (!gameOver) paused = true
        removeCallbacks(tick)
        invalidate()
    }

    override fun releaseGame() {
        removeCallbacks(tick)
    }

    private fun resetGame() {
        removeCallbacks(tick)
        length = 4
        val startY = rows / 2
        val startX = columns / 2
        // With rows 11 and columns 18 the head starts at 5 * 18 + 9 = 99, and the body takes 98,
        // 97 and 96, trailing left of a right-facing head.
        repeat(length) { index -> body[index] = startY * columns + startX - index }
        directionX = 1
        directionY = 0
        nextDirectionX = 1
        nextDirectionY = 0
        score = 0
        paused = false
        gameOver = false
        initialized = true
        placeFood()
        scheduleTick()
        invalidate()
    }

    private fun scheduleTick() {
        removeCallbacks(tick)
        if (!paused && !gameOver) postDelayed(tick, 165L)
    }

    private fun advance() {
        // Drops a tick that still fires after pausing, game over or detaching from the window.
        if (paused || gameOver || !isAttachedToWindow) return
        directionX = nextDirectionX
        directionY = nextDirectionY
        val head = body[0]
        val nextX = head % columns + directionX
        val nextY = head / columns + directionY
        // The range check must come before re-encoding, otherwise x = 18 would wrap into column 0
        // of the next row.
        if (nextX !in 0 until columns || nextY !in 0 until rows) {
            finishGame()
            return
        }
        val nextHead = nextY * columns + nextX
        val willGrow = nextHead == food
        // The tail moves away this tick unless the snake grows
        val hitLimit = if (willGrow) length else length - 1
        if (body.take(hitLimit).contains(nextHead)) {
            finishGame()
            return
        }

        // The cap at body.size keeps the shift loop below inside the array.
        if (willGrow && length < body.size) length += 1
        // Shifts from the tail toward the head; when growing, the new last slot copies the old
        // tail, so the tail stays in place for this tick.
        for (index in length - 1 downTo 1) body[index] = body[index - 1]
        body[0] = nextHead

        if (willGrow) {
            score += 10
            if (score > record) {
                record = score
                GamePreferences.saveArcadeRecord(context, KidsGameType.SNAKE, score)
            }
            placeFood()
        }
        invalidate()
        scheduleTick()
    }

    private fun finishGame() {
        gameOver = true
        removeCallbacks(tick)
        GamePreferences.saveArcadeRecord(context, KidsGameType.SNAKE, score)
        invalidate()
    }

    private fun placeFood() {
        // Tries up to 396 random cells. If the snake covers every cell, the scan below finds
        // nothing and food falls back to 0.
        repeat(body.size * 2) {
            val candidate = Random.nextInt(body.size)
            if ((0 until length).none { body[it] == candidate }) {
                food = candidate
                return
            }
        }
        // Random tries failed: take the first free cell
        food = (0 until body.size).firstOrNull { candidate ->
            (0 until length).none { body[it] == candidate }
        } ?: 0
    }
}
