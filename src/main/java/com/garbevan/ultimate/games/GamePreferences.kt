/*
 * Stores kids-game settings and scores in one private SharedPreferences file. It holds a sound
 * switch that defaults to on, best scores per game and difficulty, best arcade values per game,
 * and two running win counters. Each read opens the file by the same name and falls back to a
 * default when a key is absent. Each write goes through apply().
 */
package com.garbevan.ultimate.games

import android.content.Context

object GamePreferences {
    private const val PREFS = "garbevan_kids_games"
    private const val SOUND = "sound_enabled"
    private const val TIC_PLAYER_WINS = "tic_player_wins"
    private const val TIC_CPU_WINS = "tic_cpu_wins"

    fun isSoundEnabled(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SOUND, true)

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SOUND, enabled).apply()
    }

    fun record(context: Context, game: KidsGameType, difficulty: GameDifficulty): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(recordKey(game, difficulty), 0)

    /**
     * Keeps only a strictly higher score. With a stored record of 10, a score of 10 returns false
     * and changes nothing, while 11 is written and returns true.
     */
    fun saveRecord(context: Context, game: KidsGameType, difficulty: GameDifficulty, score: Int): Boolean {
        if (score <= record(context, game, difficulty)) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(recordKey(game, difficulty), score).apply()
        return true
    }

    fun arcadeRecord(context: Context, game: KidsGameType): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("arcade_record_${game.name}", 0)

    fun saveArcadeRecord(context: Context, game: KidsGameType, value: Int): Boolean {
        if (value <= arcadeRecord(context, game)) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("arcade_record_${game.name}", value).apply()
        return true
    }

    fun ticPlayerWins(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(TIC_PLAYER_WINS, 0)
    fun ticCpuWins(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(TIC_CPU_WINS, 0)

    /**
     * Adds one to whichever counter playerWon selects, starting from 0 on first use.
     */
    fun registerTicWin(context: Context, playerWon: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = if (playerWon) TIC_PLAYER_WINS else TIC_CPU_WINS
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    /**
     * Keys are built from the enum names, so renaming an entry leaves its saved record under the
     * old key.
     */
    private fun recordKey(game: KidsGameType, difficulty: GameDifficulty) = "record_${game.name}_${difficulty.name}"
}
