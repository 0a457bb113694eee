package com.garbevan.ultimate.games

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// GarbevanApplication waits for the [catalog] classes (ContentPreloadManager); until then the plain Application
class ArcadeGamesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the arcade screen the way the games menu does, with the game's name as the extra. */
    private fun open(type: KidsGameType) = Robolectric.buildActivity(
        ArcadeGameActivity::class.java,
        Intent(context, ArcadeGameActivity::class.java).putExtra("ARCADE_GAME_TYPE", type.name)
    ).setup().get()

    private fun ArcadeGameActivity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** The text the game view draws (its header): what the player reads. */
    private fun ArcadeGameActivity.screen(): String {
        val view = findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) }
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).joinToString("\n") { shadow.getDrawnTextEvent(it).text }
    }

    @Test
    fun snakeRunsUntilItHitsTheWallAndOkRestarts() {
        val game = open(KidsGameType.SNAKE)
        assertTrue(game.screen(), game.screen().contains("Setas ou deslize para mover"))
        // The snake starts mid-board heading right: nine ticks of 165 ms take it into the right wall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(165L * 12))
        assertTrue(game.screen(), game.screen().contains("Fim de jogo"))
        game.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(game.screen(), game.screen().contains("Pontos: 0"))
        assertTrue(game.screen().contains("Setas ou deslize para mover"))
    }

    @Test
    fun ticTacToeEndsWithTheCpuWinAndCountsIt() {
        val game = open(KidsGameType.TIC_TAC_TOE)
        // OK plays the cursor's cell, which then moves to the first free one: player 0, 1, 3;
        // the CPU takes the centre, blocks at 2 and wins on the 2-4-6 diagonal.
        repeat(3) { game.press(KeyEvent.KEYCODE_DPAD_CENTER) }
        assertTrue(game.screen(), game.screen().contains("A CPU venceu"))
        assertEquals(1, GamePreferences.ticCpuWins(context))
        assertTrue(game.screen().contains("Você: 0  •  CPU: 1"))
        game.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(game.screen(), game.screen().contains("Setas + OK ou toque diretamente na casa"))
    }

    @Test
    fun mazeIsSolvedWithTheArrowsAndTheNextLevelFollows() {
        val game = open(KidsGameType.MAZE)
        fun moves() = Regex("Movimentos: (\\d+)").find(game.screen())!!.groupValues[1].toInt()
        val keys = mapOf(0 to 1 to KeyEvent.KEYCODE_DPAD_DOWN, 0 to -1 to KeyEvent.KEYCODE_DPAD_UP,
            1 to 0 to KeyEvent.KEYCODE_DPAD_RIGHT, -1 to 0 to KeyEvent.KEYCODE_DPAD_LEFT)
        // Depth-first walk over the 7x7 maze; the move counter tells whether a step went through.
        val tried = mutableSetOf<Pair<Pair<Int, Int>, Pair<Int, Int>>>()
        val path = ArrayDeque(listOf(0 to 0))
        val trail = ArrayDeque<Pair<Int, Int>>()
        while (!game.screen().contains("Nível concluído!")) {
            val (x, y) = path.last()
            val step = keys.keys.firstOrNull { (dx, dy) -> (x + dx to y + dy) !in path && (path.last() to (dx to dy)) !in tried }
            if (step == null) {
                val back = trail.removeLast()
                game.press(keys.getValue(-back.first to -back.second))
                path.removeLast()
                continue
            }
            tried += path.last() to step
            val before = moves()
            game.press(keys.getValue(step))
            if (moves() > before) { path.addLast(x + step.first to y + step.second); trail.addLast(step) }
        }
        assertEquals(2, GamePreferences.arcadeRecord(context, KidsGameType.MAZE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(game.screen(), game.screen().contains("Nível: 2  •  Movimentos: 0"))
    }
}
