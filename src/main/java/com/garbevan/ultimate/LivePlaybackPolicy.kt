/*
 * Turns a saved live playback mode into concrete buffer, timeout, retry and live-offset values.
 * selectedMode reads the mode from private shared preferences. profile combines that mode with the
 * stream extension: low latency and stable each have an HLS and a non-HLS variant, while normal
 * ignores the stream type. A caller can force the stable values regardless of the saved mode.
 */
package com.garbevan.ultimate

import android.content.Context

import java.util.Locale

object LivePlaybackPolicy {
    const val PREFS_NAME = "garbevan_settings"
    const val PREF_MODE = "live_playback_mode"

    enum class Mode(val value: String) {
        NORMAL("normal"),
        LOW_LATENCY("low_latency"),
        STABLE("stable");

        companion object {
            /**
             * Unknown, missing or null stored values fall back to NORMAL, so a stale preference
             * still yields a valid mode.
             */
            fun from(value: String?): Mode = entries.firstOrNull { it.value == value } ?: NORMAL
        }
    }

    /**
     * Durations are in milliseconds. targetLiveOffsetMs is set only by the two HLS variants and is
     * null for every other profile.
     */
    data class Profile(
        val id: String,
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int,
        val connectTimeoutMs: Int,
        val readTimeoutMs: Int,
        val minimumLoadableRetryCount: Int,
        val targetLiveOffsetMs: Long?
    )

    fun selectedMode(context: Context): Mode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        /**
         * A missing key reads as "normal", which from maps to NORMAL.
         */
        return Mode.from(prefs.getString(PREF_MODE, Mode.NORMAL.value))
    }

    fun isHls(streamExtension: String): Boolean {
        val extension = streamExtension.trim().lowercase(Locale.ROOT)
        // Input is trimmed and lowercased first, so " M3U8 " and "hls_live" count as HLS, while
        // "ts" does not.
        return extension == "m3u8" || extension.contains("hls")
    }

    fun profile(mode: Mode, streamExtension: String, forceStable: Boolean = false): Profile {
        // forceStable overrides the saved mode, so profile(LOW_LATENCY, "ts", true) returns
        // stable_ts.
        val effectiveMode = if (forceStable) Mode.STABLE else mode
        val hls = isHls(streamExtension)
        return when (effectiveMode) {
            Mode.NORMAL -> Profile(
                id = "normal",
                minBufferMs = 3_000,
                maxBufferMs = 15_000,
                bufferForPlaybackMs = 700,
                bufferForPlaybackAfterRebufferMs = 1_500,
                connectTimeoutMs = 5_000,
                readTimeoutMs = 10_000,
                minimumLoadableRetryCount = 3,
                targetLiveOffsetMs = null
            )
            // Low latency uses a smaller buffer window and two retries instead of three. Only its
            // HLS variant sets a target live offset, of 2.5 seconds.
            Mode.LOW_LATENCY -> if (hls) Profile(
                id = "low_latency_hls",
                minBufferMs = 1_500,
                maxBufferMs = 6_000,
                bufferForPlaybackMs = 500,
                bufferForPlaybackAfterRebufferMs = 1_000,
                connectTimeoutMs = 5_000,
                readTimeoutMs = 8_000,
                minimumLoadableRetryCount = 2,
                targetLiveOffsetMs = 2_500L
            ) else Profile(
                id = "low_latency_ts",
                minBufferMs = 2_000,
                maxBufferMs = 8_000,
                bufferForPlaybackMs = 500,
                bufferForPlaybackAfterRebufferMs = 1_200,
                connectTimeoutMs = 5_000,
                readTimeoutMs = 8_000,
                minimumLoadableRetryCount = 2,
                targetLiveOffsetMs = null
            )
            // Stable raises the minimum buffer to 8 s for HLS or 10 s otherwise, the maximum to
            // 30–35 s, and both timeouts and the retry count above the other modes.
            Mode.STABLE -> if (hls) Profile(
                id = "stable_hls",
                minBufferMs = 8_000,
                maxBufferMs = 30_000,
                bufferForPlaybackMs = 1_500,
                bufferForPlaybackAfterRebufferMs = 3_000,
                connectTimeoutMs = 8_000,
                readTimeoutMs = 15_000,
                minimumLoadableRetryCount = 4,
                targetLiveOffsetMs = 6_000L
            ) else Profile(
                id = "stable_ts",
                minBufferMs = 10_000,
                maxBufferMs = 35_000,
                bufferForPlaybackMs = 2_000,
                bufferForPlaybackAfterRebufferMs = 4_000,
                connectTimeoutMs = 8_000,
                readTimeoutMs = 15_000,
                minimumLoadableRetryCount = 4,
                targetLiveOffsetMs = null
            )
        }
    }
}
