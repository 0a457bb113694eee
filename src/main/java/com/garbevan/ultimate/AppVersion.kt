/*
 * Reads the app's version code from its package info and builds a display label from it.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Build

internal object AppVersion {
    fun code(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Narrowing to Int keeps only the low 32 bits of longVersionCode.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    fun label(context: Context): String {
        val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty().trim()
        // The label is v plus versionName, for example v2.3, or v plus the version code when the
        // name is blank.
        return if (name.isNotEmpty()) "v$name" else "v${code(context)}"
    }
}
