/*
 * Exercises the kids games screens as a user would, through Robolectric activities and key events.
 * The menu starts one of two game screens depending on the game type. The sound switch is flipped
 * on the menu and read back on a game screen, both going through GamePreferences, so the setting
 * is shared. Math is solved by reading the text its board draws on a shadowed Canvas, and
 * counting's timer is run out by idling the main looper.
 */
package com.garbevan.ultimate.games

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garbevan.ultimate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// GarbevanApplication waits for the [catalog] classes (ContentPreloadManager); until then the plain Application
class KidsGamesScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theMenuOpensEachGameAndTurnsTheSoundOff() {
        val menu = Robolectric.buildActivity(KidsGamesActivity::class.java).setup().get()
        // Maps each menu card to the game type it must start.
        val cards = mapOf(
            R.id.btnGameMemory to KidsGameType.MEMORY, R.id.btnGamePuzzle to KidsGameType.PUZZLE,
            R.id.btnGameColor to KidsGameType.COLOR, R.id.btnGameCounting to KidsGameType.COUNTING,
            R.id.btnGameOdd to KidsGameType.ODD_ONE, R.id.btnGameMath to KidsGameType.MATH,
            R.id.btnGameSnake to KidsGameType.SNAKE, R.id.btnGameTicTacToe to KidsGameType.TIC_TAC_TOE,
            R.id.btnGameMaze to KidsGameType.MAZE
        )
        cards.forEach { (id, type) ->
            menu.findViewById<View>(id).performClick()
            val started = shadowOf(menu).nextStartedActivity
            // Relies on enum order: SNAKE and every type declared after it open ArcadeGameActivity
            // with ARCADE_GAME_TYPE, all earlier ones MiniGameActivity with GAME_TYPE.
            val arcade = type.ordinal >= KidsGameType.SNAKE.ordinal
            assertEquals(if (arcade) ArcadeGameActivity::class.java.name else MiniGameActivity::class.java.name, started.component!!.className)
            assertEquals(type.name, started.getStringExtra(if (arcade) "ARCADE_GAME_TYPE" else "GAME_TYPE"))
        }
        val sound = menu.findViewById<Button>(R.id.btnGamesSound)
        // One click turns sound off; the game screen then shows the same label, and its own button
        // turns sound back on in the shared preference.
        sound.performClick()
        assertEquals("Som: desligado", sound.text.toString())
        assertFalse(GamePreferences.isSoundEnabled(context))
        val game = Robolectric.buildActivity(MiniGameActivity::class.java, Intent(context, MiniGameActivity::class.java).putExtra("GAME_TYPE", "MATH")).setup().get()
        game.findViewById<Button>(R.id.btnGameSound).apply { assertEquals("Som: desligado", text.toString()) }.performClick()
        assertEquals(true, GamePreferences.isSoundEnabled(context))
    }

    /**
     * Presses the start button so the board is already playing when returned.
     */
    private fun open(type: KidsGameType) = Robolectric.buildActivity(
        MiniGameActivity::class.java, Intent(context, MiniGameActivity::class.java).putExtra("GAME_TYPE", type.name)
    ).setup().get().also { it.findViewById<Button>(R.id.btnStartGame).performClick() }

    private fun MiniGameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mathIsPlayedToItsRecordAndCountingEndsOnItsTimer() {
        val game = open(KidsGameType.MATH)
        val board = game.findViewById<GameBoardView>(R.id.gameBoard)
        repeat(5) {
            // The board draws the sum first, then the options left to right.
            val canvas = Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888))
            board.draw(canvas)
            val drawn = shadowOf(canvas).let { shadow -> (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text } }
            // drawn[0] is the sum, e.g. "3 + 4 = ?"; the rest are the options in drawing order.
            val (a, op, b) = drawn[0].removeSuffix(" = ?").split(" ")
            val result = when (op) { "+" -> a.toInt() + b.toInt(); "−" -> a.toInt() - b.toInt(); else -> a.toInt() * b.toInt() }
            // The answer's position among the options is the number of RIGHT presses from the
            // leftmost cell; the three LEFT presses after OK bring the cursor back there for the
            // next round.
            repeat(drawn.drop(1).indexOf("$result")) { game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
            game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            repeat(3) { game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)) }
        }
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.resultScroll).visibility)
        assertEquals("PARABÉNS!", game.text(R.id.txtCompletionTitle))
        assertEquals("Pontuação: 500", game.text(R.id.txtFinalScore))
        assertEquals("Novo recorde: 500", game.text(R.id.txtFinalRecord))
        // Records are kept per game type and difficulty.
        assertEquals(500, GamePreferences.record(context, KidsGameType.MATH, GameDifficulty.EASY))

        val counting = open(KidsGameType.COUNTING)
        // Counting starts with two minutes, so idling 121 s runs past the deadline.
        assertEquals("Rodada: 1/5  •  Tempo: 02:00", counting.text(R.id.txtGameProgress))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("TEMPO ENCERRADO", counting.text(R.id.txtCompletionTitle))
        assertEquals("Pontuação: 0", counting.text(R.id.txtFinalScore))
        // With no points scored, the record line reads "Recorde" rather than "Novo recorde".
        assertEquals("Recorde: 0", counting.text(R.id.txtFinalRecord))
    }
}
