package com.garbevan.ultimate

/**
 * Pure rules for the splash's local fast open.
 */
object StartupGatePolicy {
    /** Saved access opens Home without the panel only while it is not expired. */
    fun canUseLocalAccess(hasUsableLocalAccess: Boolean, accessExpired: Boolean): Boolean =
        hasUsableLocalAccess && !accessExpired

    /** The time left until the deadline counted from startedAtMs; never below 0. */
    fun remainingDelay(startedAtMs: Long, nowMs: Long, deadlineMs: Long): Long =
        (deadlineMs - (nowMs - startedAtMs)).coerceAtLeast(0L)
}
