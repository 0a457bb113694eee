/*
 * Builds a fresh engine for a game type and difficulty, and passes the memory theme only to the
 * memory game.
 */
package com.garbevan.ultimate.games

internal object MiniGameFactory {
    /**
     * memoryTheme defaults to ANIMALS and is ignored for every type except MEMORY. Each call
     * returns a new engine with its own state.
     */
    fun create(type: KidsGameType, difficulty: GameDifficulty, memoryTheme: MemoryTheme = MemoryTheme.ANIMALS): MiniGameEngine = when (type) {
        KidsGameType.MEMORY -> MemoryGameEngine(difficulty, memoryTheme)
        KidsGameType.PUZZLE -> PuzzleGameEngine(difficulty)
        KidsGameType.COLOR -> ColorGameEngine(difficulty)
        KidsGameType.COUNTING -> CountingGameEngine(difficulty)
        KidsGameType.ODD_ONE -> OddOneOutGameEngine(difficulty)
        KidsGameType.MATH -> MathGameEngine(difficulty)
        // Arcade types have no engine here, and error() throws IllegalStateException for them.
        KidsGameType.SNAKE,
        KidsGameType.TIC_TAC_TOE,
        KidsGameType.MAZE -> error("Jogos arcade usam ArcadeGameActivity")
    }
}
