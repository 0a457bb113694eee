/*
 * An advertised version counts as newer only when it is positive and the installed version is
 * either non-positive or lower.
 */
package com.garbevan.ultimate

internal object AppUpdatePolicy {
    fun isNewer(advertisedVersion: Int, installedVersion: Int): Boolean {
        if (advertisedVersion <= 0) return false
        return installedVersion <= 0 || advertisedVersion > installedVersion
    }
}
