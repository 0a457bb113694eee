package com.garbevan.ultimate

/**
 * Calcula o índice do canal vizinho na direção pedida, ou null se sair da lista.
 */
object LiveChannelNavigationPolicy {
    fun targetIndex(currentIndex: Int, itemCount: Int, direction: Int): Int? {
        // Null for an empty list, an out-of-range index or a zero direction.
        if (itemCount <= 0 || currentIndex !in 0 until itemCount || direction == 0) return null
        val target = if (direction < 0) currentIndex - 1 else currentIndex + 1
        // No wrap-around: index 0 moving back gives null.
        return target.takeIf { it in 0 until itemCount }
    }
}
