/*
 * Lists memory themes with display titles; next cycles through them, wrapping from the last to the
 * first.
 */
package com.garbevan.ultimate.games

enum class MemoryTheme(val title: String) {
    ANIMALS("Animais"),
    FRUITS("Frutas"),
    SHAPES("Formas"),
    VEHICLES("Veículos"),
    SPACE("Espaço"),
    DINOSAURS("Dinossauros");

    fun next(): MemoryTheme = entries[(ordinal + 1) % entries.size]
}
