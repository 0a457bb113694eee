/*
 * Derives a stable device id from the Android ID, or from a hash of hardware and build fields when
 * that ID fails a validity check, and keeps it with legacy identifiers in private shared
 * preferences. getOrCreate recomputes the id on every call and compares it with the stored one. On
 * a mismatch it rewrites the id, legacy id and legacy MAC and clears the sent-to-panel flag, which
 * wasSentToPanel and markSentToPanel read and set in the same preferences file.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import kotlin.text.Charsets

object DeviceIdentity {
    private const val PREFS_NAME = "garbevan_device"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_LEGACY_DEVICE_ID = "legacy_device_id"
    private const val KEY_LEGACY_MAC = "legacy_mac"
    private const val KEY_SENT_TO_PANEL = "sent_to_panel"

    private const val ID_PREFIX = "PTU2-"

    fun getOrCreate(context: Context): DeviceInfo {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val androidId = getAndroidId(context)
        val physicalMac = getPhysicalMacAddress()

        val compactId = createPermanentDeviceId(
            context = context,
            androidId = androidId,
            physicalMac = physicalMac
        )

        // Missing keys are coalesced to empty strings, so the blank checks below treat them as
        // absent.
        var saved = prefs.getString(KEY_DEVICE_ID, "") ?: ""
        var legacyId = prefs.getString(KEY_LEGACY_DEVICE_ID, "") ?: ""
        var legacyMac = prefs.getString(KEY_LEGACY_MAC, "") ?: ""

        // Stored legacy values take precedence; fresh ones are computed only when nothing was
        // stored.
        if (legacyId.isBlank()) legacyId = createLegacyDeviceId(androidId, physicalMac)
        if (legacyMac.isBlank()) legacyMac = physicalMac
        if (saved.isNotBlank() && saved != compactId && legacyId.isBlank()) legacyId = saved
        // A stored id that no longer matches the computed one becomes the legacy id, replacing any
        // older one, so the previous id is kept.
        if (saved.isNotBlank() && saved != compactId) legacyId = saved

        // A first run counts as a change because saved is empty; resetting the flag makes the new
        // id count as unsent.
        if (saved != compactId) {
            prefs.edit()
                .putString(KEY_DEVICE_ID, compactId)
                .putString(KEY_LEGACY_DEVICE_ID, legacyId)
                .putString(KEY_LEGACY_MAC, legacyMac)
                .putBoolean(KEY_SENT_TO_PANEL, false)
                .apply()
        }

        // The MAC-like value is not stored; it is recomputed from compactId on each call.
        val compactMac = virtualMacFor(compactId)

        return DeviceInfo(
            compactId,
            androidId,
            compactMac,
            Build.MODEL ?: "",
            Build.MANUFACTURER ?: "",
            Build.VERSION.RELEASE ?: "",
            getAppVersion(context),
            compactId,
            legacyId,
            legacyMac
        )
    }

    fun wasSentToPanel(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SENT_TO_PANEL, false)

    fun markSentToPanel(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SENT_TO_PANEL, true).apply()
    }

    private fun createPermanentDeviceId(context: Context, androidId: String, physicalMac: String): String {
        // Lowercasing makes an Android ID that differs only in letter case give the same id.
        val stableInput = if (isValidAndroidId(androidId)) {
            "android:${androidId.lowercase(Locale.ROOT)}"
        } else {
            listOf("fallback", physicalMac, Build.BOARD ?: "", Build.DEVICE ?: "", Build.MANUFACTURER ?: "", Build.MODEL ?: "", Build.FINGERPRINT ?: "", context.packageName).joinToString("|")
        }
        // The result is 21 characters: the 5-character prefix plus 16 uppercase hex digits.
        return ID_PREFIX + sha256("garbevan-device-v2|$stableInput").take(16)
    }

    private fun createLegacyDeviceId(androidId: String, physicalMac: String): String {
        val raw = listOf(androidId, physicalMac, Build.MANUFACTURER ?: "", Build.MODEL ?: "").joinToString("|")
        val digest = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray(Charsets.UTF_8))
        // Gives "PTU-" plus the first 10 uppercase hex digits, 14 characters in all.
        return "PTU-" + digest.joinToString("") { "%02X".format(it) }.take(10)
    }

    private fun isValidAndroidId(value: String): Boolean {
        val clean = value.trim().lowercase(Locale.ROOT)
        // Rejects values shorter than 8 characters, one listed value, and all-zero strings such as
        // "00000000".
        return clean.length >= 8 && clean != "9774d56d682e549c" && clean.any { it != '0' }
    }

    // MAC-like id made of five two-digit decimal groups derived from the device id.
    private fun virtualMacFor(deviceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(("garbevan-compact-id|$deviceId").toByteArray(Charsets.UTF_8))
        // Each of the first five bytes is taken unsigned modulo 100; for example, byte 0xC8 (200)
        // gives "00" and 0x2A (42) gives "42".
        return digest.take(5).joinToString(":") { "%02d".format((it.toInt() and 0xff) % 100) }
    }

    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02X".format(it) }
    private fun getAndroidId(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    private fun getPhysicalMacAddress(): String {
        return try {
            // Orders wlan0 first, then eth0, then the rest by name, so the first usable address is
            // chosen predictably.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).sortedWith(compareBy<NetworkInterface> {
                when (it.name.lowercase(Locale.ROOT)) { "wlan0" -> 0; "eth0" -> 1; else -> 2 }
            }.thenBy { it.name })
            interfaces.firstNotNullOfOrNull { nif ->
                val bytes = nif.hardwareAddress ?: return@firstNotNullOfOrNull null
                // Interfaces with a null or empty hardware address are skipped; if none qualifies,
                // or any exception is thrown, the result is empty.
                if (bytes.isNotEmpty()) bytes.joinToString(":") { "%02X".format(it) } else null
            } ?: ""
        } catch (_: Exception) { "" }
    }

    private fun getAppVersion(context: Context): String {
        // A missing version name or a lookup failure yields an empty string.
        return try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
    }
}
