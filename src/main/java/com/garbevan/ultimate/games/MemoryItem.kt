/*
 * Pairs a memory card's name with the visual used for matching.
 */
package com.garbevan.ultimate.games

internal data class MemoryItem(val name: String, val visual: GameVisual)
