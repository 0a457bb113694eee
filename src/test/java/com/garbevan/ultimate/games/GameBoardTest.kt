/*
 * Drives GameBoardView on its own, hosted in a plain Activity, with engines from MiniGameFactory,
 * steering its cursor with D-pad key events as a remote would. The board's four callbacks fill
 * fields (finalScore, tones, state) that each test reads after its moves. start() hands an engine
 * to the board and sets the test's own cursor copy to 0; pick() keeps that copy in step by
 * counting the arrows it sends, so start must come before any pick. Timed steps such as a memory
 * mismatch are run by idling the main looper.
 */
package com.garbevan.ultimate.games

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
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
class GameBoardTest {
    /**
     * The board needs a window to size and lay out its cells, so it becomes this activity's
     * content view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val board = GameBoardView(activity).also { activity.setContentView(it) }
    /**
     * Mirrors the board's cursor index; pick() updates it per arrow sent, trusting each arrow to
     * move exactly one cell.
     */
    private var cursor = 0
    /**
     * Stays null until onGameCompleted fires; the play loops use it as their end condition.
     */
    private var finalScore: Int? = null
    /**
     * One entry per answer, in order: true from onCorrect, false from onWrong.
     */
    private val tones = mutableListOf<Boolean>()
    /**
     * Last onStateChanged as "score progress", e.g. "500 Rodada: 5/5".
     */
    private var state = ""

    init {
        board.onGameCompleted = { finalScore = it }
        board.onCorrect = { tones += true }
        board.onWrong = { tones += false }
        board.onStateChanged = { score, progress -> state = "$score $progress" }
    }

    /**
     * Only ACTION_DOWN is sent; no key-up follows.
     */
    private fun key(code: Int) = board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Moves the board's cursor to index with the arrows and presses OK, as on a remote. */
    private fun pick(index: Int, columns: Int) {
        // Columns first, then rows. With 3 columns, cursor 0 and index 5: 5 % 3 = 2 gives two
        // RIGHT presses (cursor 2), then row 1 > row 0 gives one DOWN (cursor 5), then OK.
        while (cursor % columns < index % columns) { key(KeyEvent.KEYCODE_DPAD_RIGHT); cursor++ }
        while (cursor % columns > index % columns) { key(KeyEvent.KEYCODE_DPAD_LEFT); cursor-- }
        while (cursor / columns < index / columns) { key(KeyEvent.KEYCODE_DPAD_DOWN); cursor += columns }
        while (cursor / columns > index / columns) { key(KeyEvent.KEYCODE_DPAD_UP); cursor -= columns }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun start(type: KidsGameType, difficulty: GameDifficulty = GameDifficulty.EASY) =
        MiniGameFactory.create(type, difficulty).also { board.start(it); cursor = 0 }

    /** The right answer of a quiz round, read from what the board shows. */
    private fun answer(type: KidsGameType, engine: MiniGameEngine): Int {
        // Finds the right cell from what the engine shows; -1 if nothing matches.
        val cells = engine.cells()
        return when (type) {
            KidsGameType.MATH -> {
                // The prompt reads like "7 + 5 = ?", giving 12; subtraction uses the "−" sign, and
                // any other operator is taken as multiplication.
                val (a, op, b) = engine.prompt.removeSuffix(" = ?").split(" ")
                val result = when (op) { "+" -> a.toInt() + b.toInt(); "−" -> a.toInt() - b.toInt(); else -> a.toInt() * b.toInt() }
                cells.indexOfFirst { it.text == "$result" }
            }
            KidsGameType.COUNTING -> cells.indexOfFirst { it.text == "${engine.sceneCount}" }
            KidsGameType.COLOR -> cells.indexOfFirst { it.visualColor == engine.sceneColor }
            else -> cells.indexOfFirst { cell -> cells.count { it.visual == cell.visual } == 1 }
        }
    }

    /**
     * Five right rounds make 500 in each grid game, so the test expects 100 for each right answer.
     */
    @Test
    fun eachGridGameIsPlayedToItsScore() {
        for (type in listOf(KidsGameType.MATH, KidsGameType.COUNTING, KidsGameType.COLOR, KidsGameType.ODD_ONE)) {
            finalScore = null
            val engine = start(type)
            while (finalScore == null) pick(answer(type, engine), engine.columns)
            assertEquals(type.name, 500, finalScore)
            assertEquals("500 Rodada: 5/5", state)
        }
        finalScore = null
        val puzzle = start(KidsGameType.PUZZLE)
        while (finalScore == null) {
            val cells = puzzle.cells()
            val piece = cells.indexOfFirst { !it.disabled }
            pick(piece, puzzle.columns)
            // The target is the ghost cell among indices 4 to 7 that has the piece's visual.
            pick(4 + (4 until 8).first { cells[it].visual == cells[piece].visual && cells[it].ghost } - 4, puzzle.columns)
        }
        assertEquals(480, finalScore)
        finalScore = null
        val memory = start(KidsGameType.MEMORY)
        // Turns every pair of face-down cards in turn; a mismatch shows both for 700 ms.
        for (first in 0 until 6) for (second in first + 1 until 6) {
            // Pairs already matched are disabled and skipped; after completion no more cards are
            // turned.
            if (finalScore != null || memory.cells()[first].disabled || memory.cells()[second].disabled) continue
            pick(first, memory.columns)
            pick(second, memory.columns)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        }
        // Only the progress text is fixed here; the final score is whatever the board reported.
        assertTrue(state, state.startsWith("${finalScore} Pares: 3/3"))
        assertTrue(tones.contains(true))
    }

    @Test
    fun aMismatchWaitsItsPauseAndATimeoutEndsTheGameOnce() {
        val memory = start(KidsGameType.MEMORY, GameDifficulty.HARD)
        // Turns cards two by two until a pair differs (eight pairs in a row matching is out of reach).
        var card = 0
        // Stops at the first wrong tone, so afterwards card - 2 and card - 1 are the mismatched
        // pair.
        while (tones.lastOrNull() != false) { pick(card, 4); pick(card + 1, 4); card += 2 }
        pick(card, 4) // ignored while both cards show
        assertEquals(GameVisual.NONE, memory.cells()[card].visual)
        assertTrue(memory.cells().subList(card - 2, card).none { it.hidden })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(memory.cells().subList(card - 2, card).all { it.hidden })
        assertEquals(listOf(false), tones.filter { !it })

        // Picks the first-row neighbour of the answer as a miss, then the answer itself.
        val math = start(KidsGameType.MATH)
        pick((answer(KidsGameType.MATH, math) + 1) % math.columns, math.columns)
        assertEquals("0 Rodada: 2/5", state) // a miss at 0 stays 0 and plays no tone
        pick(answer(KidsGameType.MATH, math), math.columns)
        // One right answer gives 100 at timeout; a second timeout and a further OK must not fire
        // onGameCompleted again or change state.
        board.finishByTimeout()
        assertEquals(100, finalScore)
        finalScore = null
        board.finishByTimeout()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(null, finalScore)
        assertEquals("100 Rodada: 3/5", state)
    }

    @Test
    fun colorAndCountingRoundsFollowTheirRules() {
        for (difficulty in GameDifficulty.entries) {
            val color = ColorGameEngine(difficulty)
            val counting = CountingGameEngine(difficulty)
            // The option count grows with difficulty: 3 for the first entry, 4 for the next, and
            // so on.
            val options = 3 + difficulty.ordinal
            assertEquals(options, color.columns)
            val colors = color.cells()
            assertEquals(options, colors.map { it.visualColor }.distinct().size)
            assertEquals(1, colors.count { it.visualColor == color.sceneColor })
            assertEquals(1, color.sceneCount)
            // Yellow's name is black on its circle; the others are white.
            colors.forEach { assertEquals(gameColors.first { c -> c.name == it.text }.textColor, it.textColor) }

            val numbers = counting.cells().map { it.text.toInt() }
            assertEquals(options, numbers.distinct().size)
            assertTrue(numbers.all { it >= 1 } && counting.sceneCount in numbers)
            // Counting ranges by difficulty ordinal: 1..5, 1..10, 5..15.
            val range = listOf(1..5, 1..10, 5..15)[difficulty.ordinal]
            assertTrue(counting.sceneCount in range)
            val label = countingScenes.first { it.second == counting.sceneVisual }.first
            // The feminine labels take "Quantas", all others "Quantos".
            assertEquals(if (label in listOf("maçãs", "estrelas", "tartarugas")) "Quantas $label?" else "Quantos $label?", counting.prompt)
        }
        val color = ColorGameEngine(GameDifficulty.EASY)
        val wrong = color.cells().indexOfFirst { it.visualColor != color.sceneColor }
        // A miss at score 0 leaves 0 and moves on a round, as in the board test; choose(99)
        // returns Updated yet leaves progress at 2/5.
        assertEquals(GameAction.Updated, color.choose(wrong))
        assertEquals(0, color.score)
        assertEquals(GameAction.Updated, color.choose(99))
        assertEquals("Rodada: 2/5", color.progress)
        repeat(3) { color.choose(color.cells().indexOfFirst { it.visualColor == color.sceneColor }) }
        assertEquals(300, color.score)
        assertEquals(GameAction.Completed, color.choose(color.cells().indexOfFirst { it.visualColor != color.sceneColor }))
        // Three right answers make 300; a miss on the last round ends the game and takes 15 off,
        // giving 285.
        assertEquals(285, color.score)
        assertTrue(color.isComplete)
        // Once complete, further choices return Updated and leave the score as it is.
        assertEquals(GameAction.Updated, color.choose(0))
        assertEquals(285, color.score)
    }
}
