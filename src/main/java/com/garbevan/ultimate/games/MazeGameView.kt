package com.garbevan.ultimate.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Each cell holds a wall bitmask. The player is the index y * columns + x, starting at 0
 * (top-left), and the goal is the last cell (bottom-right).
 */
class MazeGameView(context: Context) : BaseArcadeGameView(context) {
    private var columns = 7
    private var rows = 7
    private var walls = IntArray(columns * rows)
    private var player = 0 // posição do jogador (índice no grid)
    private var level = 1
    private var moves = 0 // contador de movimentos
    private var record = 0 // recorde
    private var completed = false // nível concluído
    private var paused = false // pausado
    /**
     * One stored instance, so removeCallbacks can cancel a pending level change.
     */
    private val nextLevel = Runnable { generateMaze() } // runnable pra ir pro próximo nível

    // construtor, inicia recorde e gera primeiro labirinto
    init {
        // Level starts at 1, so the shown record is never below 1.
        record = GamePreferences.arcadeRecord(context, KidsGameType.MAZE).coerceAtLeast(1)
        generateMaze()
    }

    // quando o tamanho da view muda
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The board needs the view size, and generateMaze skips updateBoard until a size exists.
        super.onSizeChanged(w, h, oldw, oldh)

        // atualiza o tabuleiro com as novas dimensões
        updateBoard(columns, rows, 90f, 22f)
    }

    // desenho
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // texto de status
        val status = when {
            completed -> "Nível concluído!"
            paused -> "Pausado • OK ou toque para continuar"
            else -> "Chegue até a estrela • setas ou deslize"
        }

        // desenha cabeçalho
        drawHeader(canvas, "LABIRINTO", "Nível: $level  •  Movimentos: $moves  •  Recorde: $record", status)

        // desenha fundo do tabuleiro
        paint.style = Paint.Style.FILL
        paint.color = palette.color(palette.panel)
        canvas.drawRect(board, paint)

        // calcula tamanho da célula
        val cellW = board.width() / columns
        val cellH = board.height() / rows

        // configura pincel de paredes
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2.4f)
        paint.color = Color.rgb(189, 220, 199)

        // percorre células
        walls.forEachIndexed { index, cellWalls ->
            val x = index % columns
            val y = index / columns
            val left = board.left + x * cellW
            val top = board.top + y * cellH
            val right = left + cellW
            val bottom = top + cellH

            // desenha paredes
            if (cellWalls and NORTH != 0) canvas.drawLine(left, top, right, top, paint)
            if (cellWalls and EAST != 0) canvas.drawLine(right, top, right, bottom, paint)
            if (cellWalls and SOUTH != 0) canvas.drawLine(left, bottom, right, bottom, paint)
            if (cellWalls and WEST != 0) canvas.drawLine(left, top, left, bottom, paint)
        }

        // desenha estrela (objetivo)
        drawStar(canvas, board.right - cellW / 2f, board.bottom - cellH / 2f, minOf(cellW, cellH) * 0.27f)

        // desenha jogador (círculo)
        val playerX = board.left + (player % columns + 0.5f) * cellW
        val playerY = board.top + (player / columns + 0.5f) * cellH
        paint.style = Paint.Style.FILL
        paint.color = palette.color(palette.focus)
        canvas.drawCircle(playerX, playerY, minOf(cellW, cellH) * 0.28f, paint)
    }

    // controles
    override fun onDirection(dx: Int, dy: Int) {
        // se pausado ou completo, ignora
        if (paused || completed) return

        // converte direção em bit de parede
        val direction = when {
            dx < 0 -> WEST
            dx > 0 -> EAST
            dy < 0 -> NORTH
            else -> SOUTH
        }

        // se há parede nessa direção, ignora
        if (walls[player] and direction != 0) return

        // calcula nova célula
        val x = player % columns + dx
        val y = player / columns + dy

        // valida limites
        if (x !in 0 until columns || y !in 0 until rows) return

        // move
        player = y * columns + x
        moves++

        // verifica se chegou na estrela
        if (player == walls.lastIndex) completeLevel()
        invalidate()
    }

    // confirmação (pausar/despausar)
    override fun onConfirm() {
        // No pause toggle while the next level is pending.
        if (completed) return
        paused = !paused
        invalidate()
    }

    // host pause
    override fun onHostPause() {
        paused = true
        // Cancels the pending level change. onHostResume then builds the next maze directly.
        removeCallbacks(nextLevel)
        invalidate()
    }

    // host resume
    override fun onHostResume() {
        // An unfinished level stays paused until confirmed.
        if (completed) generateMaze()
    }

    // libera
    override fun releaseGame() {
        removeCallbacks(nextLevel)
    }

    // completa o nível
    private fun completeLevel() {
        completed = true
        // Level is raised before the record check, so finishing level 1 can save 2 as the record.
        level++

        // atualiza recorde
        if (level > record) {
            record = level
            GamePreferences.saveArcadeRecord(context, KidsGameType.MAZE, level)
        }

        // agenda próximo nível
        removeCallbacks(nextLevel)
        postDelayed(nextLevel, 550)
    }

    // gera um novo labirinto usando algoritmo de carving (DFS)
    private fun generateMaze() {
        removeCallbacks(nextLevel)

        // dificuldade por nível (mais largo/alto conforme sobe)
        columns = 7 + 2 * ((level - 1).coerceAtMost(4))
        rows = 7 + 2 * (((level - 1) / 2).coerceAtMost(2))

        // inicia todas as células com todas as paredes (N+S+E+W = 1+2+4+8 = 15)
        walls = IntArray(columns * rows) { 15 }

        // prepara DFS (depth-first search) iterativo
        val visited = BooleanArray(walls.size)
        // Each cell is pushed at most once because it is marked visited before the push, so a
        // stack the size of the grid suffices.
        val stack = IntArray(walls.size)
        val dirs = IntArray(4)
        val ways = IntArray(4)
        var depth = 0
        // Carving from cell 0 visits every cell exactly once. The result has one path between any
        // two cells, so the star is always reachable.
        stack[depth++] = 0
        visited[0] = true

        // percorre as células removendo paredes
        while (depth > 0) {
            val current = stack[depth - 1]
            val x = current % columns
            val y = current / columns
            var options = 0

            // adiciona vizinhos não visitados
            fun add(cx: Int, cy: Int, direction: Int) {
                if (cx !in 0 until columns || cy !in 0 until rows) return
                val index = cy * columns + cx
                if (!visited[index]) {
                    ways[options] = index
                    dirs[options] = direction
                    options++
                }
            }
            add(x, y - 1, NORTH)
            add(x + 1, y, EAST)
            add(x, y + 1, SOUTH)
            add(x - 1, y, WEST)

            // se não houver vizinhos, volta no stack
            if (options == 0) {
                depth--
                continue
            }

            // escolhe um vizinho aleatório
            val pick = Random.nextInt(options)
            val next = ways[pick]

            // remove paredes entre as células
            walls[current] = walls[current] and dirs[pick].inv()
            walls[next] = walls[next] and opposite(dirs[pick]).inv()
            visited[next] = true
            stack[depth++] = next
        }

        // reseta estado
        player = 0
        moves = 0
        paused = false
        completed = false

        // atualiza tabuleiro com novas dimensões
        if (width > 0 && height > 0) updateBoard(columns, rows, 90f, 22f)
        invalidate()
    }

    // desenha estrela (objetivo)
    private fun drawStar(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        val path = Path()
        // Ten points, 36° apart, starting straight up, alternate between full and 0.45 radius to
        // draw a five-pointed star.
        repeat(10) {
            val scale = if (it % 2 == 0) radius else radius * 0.45f
            val angle = -PI / 2 + it * PI / 5
            val px = cx + cos(angle).toFloat() * scale
            val py = cy + sin(angle).toFloat() * scale
            if (it == 0) path.moveTo(px, py)
            else path.lineTo(px, py)
        }
        path.close()
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(250, 202, 55)
        canvas.drawPath(path, paint)
    }

    // retorna direção oposta
    private fun opposite(direction: Int) = when (direction) {
        NORTH -> SOUTH
        EAST -> WEST
        SOUTH -> NORTH
        else -> EAST
    }

    companion object {
        // direções com valores bit
        private const val NORTH = 1
        private const val EAST = 2
        private const val SOUTH = 4
        private const val WEST = 8
    }
}
