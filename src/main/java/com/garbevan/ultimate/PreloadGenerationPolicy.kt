/*
 * Hands out increasing tokens. Only the newest token from begin counts as current, and invalidate
 * makes none current.
 */
package com.garbevan.ultimate

import java.util.concurrent.atomic.AtomicLong

class PreloadGenerationPolicy {

    private val counter = AtomicLong(0L)

    @Volatile
    private var latest = 0L

    @Synchronized
    fun begin(): Long {
        latest = counter.incrementAndGet()
        return latest
    }

    fun isCurrent(token: Long): Boolean = token > 0L && token == latest

    @Synchronized
    fun invalidate() {
        latest = 0L
    }
}
