/*
 * Derives stream settings from shared preferences: whether the compatibility mode is on, which
 * User-Agent to send, which live stream extension to use, and how long to wait before a fallback.
 * mode reads "compat_mode" from "garbevan_panel", and the other methods test it with
 * isModeEnabled, so a disabled mode gives the default agent and a zero delay. It also gives "ts"
 * unless the global format forces one. Mode names are matched by case-insensitive substring.
 */
package com.garbevan.ultimate

import android.content.Context

object GarbevanStreamCompat {
    private const val DEFAULT_USER_AGENT = "GarbevanUltimate/1.0"

    /**
     * A missing or blank stored value reads as "Desativado", which isModeEnabled treats as off.
     */
    fun mode(context: Context): String {
        return context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
            .getString("compat_mode", "")
            .orEmpty()
            .ifBlank { "Desativado" }
    }

    fun isEnabled(context: Context): Boolean {
        return isModeEnabled(mode(context))
    }

    /**
     * Trimmed and case-insensitive, so " off " is disabled while "HLS forte" is enabled.
     */
    fun isModeEnabled(mode: String): Boolean {
        val value = mode.trim()
        return value.isNotBlank() &&
            !value.equals("Desativado", ignoreCase = true) &&
            !value.equals("Off", ignoreCase = true) &&
            !value.equals("Inativo", ignoreCase = true)
    }

    /**
     * A custom agent applies only while the mode is enabled. Otherwise a blank custom agent with a
     * mode containing "Smarters", "forte" or "HLS" gives "IPTVSmartersPlayer".
     */
    fun userAgent(context: Context): String {
        val prefs = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        val custom = prefs.getString("compat_user_agent", "").orEmpty().trim()
        val mode = mode(context)
        if (!isModeEnabled(mode)) return DEFAULT_USER_AGENT
        return custom.ifBlank {
            when {
                mode.contains("Smarters", ignoreCase = true) -> "IPTVSmartersPlayer"
                mode.contains("forte", ignoreCase = true) || mode.contains("HLS", ignoreCase = true) -> "IPTVSmartersPlayer"
                else -> DEFAULT_USER_AGENT
            }
        }
    }

    fun liveExtension(context: Context): String {
        val globalFormat = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
            .getString("stream_format", "auto")
            .orEmpty()
        val compatFormat = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
            .getString("compat_stream_format", "Auto")
            .orEmpty()
        val mode = mode(context)
        // Order matters. A global "hls" or "mpeg" wins even when the mode is off, then an off mode
        // gives "ts", then the mode name, then the compat format. For example, global "auto", mode
        // "HLS" and compat "TS" give "m3u8".
        return when {
            globalFormat.equals("hls", ignoreCase = true) -> "m3u8"
            globalFormat.equals("mpeg", ignoreCase = true) -> "ts"
            !isModeEnabled(mode) -> "ts"
            mode.contains("HLS", ignoreCase = true) -> "m3u8"
            mode.contains("forte", ignoreCase = true) -> "m3u8"
            compatFormat.contains("HLS", ignoreCase = true) -> "m3u8"
            compatFormat.contains("M3U8", ignoreCase = true) -> "m3u8"
            compatFormat.contains("TS", ignoreCase = true) -> "ts"
            compatFormat.contains("MPEG", ignoreCase = true) -> "ts"
            else -> "ts"
        }
    }

    fun fallbackDelayMs(context: Context, minimumDelayMs: Long = 0L): Long {
        val configuredSeconds = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
            .getInt("compat_failover_seconds", 0)
        return fallbackDelayMsFor(mode(context), configuredSeconds, minimumDelayMs)
    }

    /**
     * A disabled mode returns 0 whatever the minimum. Configured seconds are clamped to 4..20, so
     * 2 gives 4000 and 30 gives 20000. Without them, "forte" gives 5000 and every other mode gives
     * 7000. The result is raised to a minimum treated as 0 if negative, so "forte" with minimum
     * 6000 gives 6000.
     */
    fun fallbackDelayMsFor(currentMode: String, configuredSeconds: Int, minimumDelayMs: Long = 0L): Long {
        if (!isModeEnabled(currentMode)) return 0L
        val delay = when {
            configuredSeconds > 0 -> configuredSeconds.coerceIn(4, 20) * 1000L
            currentMode.contains("forte", ignoreCase = true) -> 5_000L
            currentMode.contains("autom", ignoreCase = true) -> 7_000L
            currentMode.contains("HLS", ignoreCase = true) -> 7_000L
            currentMode.contains("Smarters", ignoreCase = true) -> 7_000L
            else -> 7_000L
        }
        return maxOf(delay, minimumDelayMs.coerceAtLeast(0L))
    }
}
