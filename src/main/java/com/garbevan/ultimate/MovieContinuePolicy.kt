/*
 * Decides whether a continue-watching entry is removed, and applies this only to the movie
 * preferences store.
 */
package com.garbevan.ultimate

object MovieContinuePolicy {
    const val MOVIE_PREFERENCES = "garbevan_continue_movies"
    const val FINISHED_REMAINING_MS = 3 * 60 * 1000L

    fun shouldRemove(
        preferencesName: String,
        positionMs: Long,
        durationMs: Long,
        playbackEnded: Boolean
    ): Boolean {
        if (preferencesName != MOVIE_PREFERENCES) return false
        if (playbackEnded) return true
        // Example: duration 100 min and position 97 min leave 180000 ms, so the entry is removed;
        // a duration of 0 never removes it.
        return positionMs >= 0L &&
            durationMs > 0L &&
            (durationMs - positionMs).coerceAtLeast(0L) <= FINISHED_REMAINING_MS
    }
}
