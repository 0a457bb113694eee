/*
 * Decides whether the running device should be treated as constrained, using Fire TV markers in
 * its build identifiers or the low-memory signals reported by ActivityManager.
 */
package com.garbevan.ultimate

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object DevicePerformanceProfile {
    fun isFireTv(): Boolean {
        val fingerprint = listOf(Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.MODEL, Build.PRODUCT)
            .joinToString(" ")
            .lowercase()

        return "amazon" in fingerprint ||
            "fire tv" in fingerprint ||
            Regex("""\baft[a-z0-9]*\b""").containsMatchIn(fingerprint)
    }

    fun isConstrainedTv(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRamDevice = activityManager?.isLowRamDevice == true
        // Without an ActivityManager, both memory checks count as unconstrained, so only the Fire
        // TV test decides.
        val memoryClassMb = activityManager?.memoryClass ?: Int.MAX_VALUE

        return isFireTv() || lowRamDevice || memoryClassMb <= 128
    }
}
