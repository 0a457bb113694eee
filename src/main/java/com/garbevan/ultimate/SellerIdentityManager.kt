package com.garbevan.ultimate

import android.content.Context
import org.json.JSONObject

/**
 * The seller code this device belongs to. It is saved only after the panel has accepted it
 * (PanelConfigManager.validateSellerCode) or restored it (device_config's seller).
 */
object SellerIdentityManager {
    private const val PREFS_NAME = "garbevan_seller"
    private const val KEY_CODE = "seller_code"
    private const val KEY_NAME = "seller_name"
    private const val KEY_ROLE = "seller_role"

    /** The saved code, digits only; "" when none is saved. */
    fun code(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CODE, "").orEmpty().filter(Char::isDigit)

    /** A seller code has 4 to 12 digits and nothing else, so "" is never valid. */
    fun isValidCode(code: String): Boolean = code.length in 4..12 && code.all(Char::isDigit)

    fun hasValidCode(context: Context): Boolean = isValidCode(code(context))

    fun requiresEntry(context: Context): Boolean = !hasValidCode(context)

    fun save(context: Context, sellerCode: String, sellerName: String, role: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CODE, sellerCode.filter(Char::isDigit))
            .putString(KEY_NAME, sellerName.trim())
            .putString(KEY_ROLE, role.trim())
            .apply()
    }

    /**
     * Puts the seller code and the device ids into json, each under its camelCase and snake_case
     * key, and returns the same object.
     */
    fun addTo(
        json: JSONObject,
        context: Context,
        device: DeviceInfo = DeviceIdentity.getOrCreate(context)
    ): JSONObject {
        val seller = code(context)
        return json
            .put("sellerCode", seller).put("seller_code", seller)
            .put("deviceId", device.deviceId).put("device_id", device.deviceId)
            .put("macAddress", device.macAddress).put("mac_address", device.macAddress)
            .put("androidId", device.androidId).put("android_id", device.androidId)
            .put("hardwareId", device.hardwareId).put("hardware_id", device.hardwareId)
            .put("legacyDeviceId", device.legacyDeviceId).put("legacy_device_id", device.legacyDeviceId)
            .put("legacyMacAddress", device.legacyMacAddress).put("legacy_mac_address", device.legacyMacAddress)
    }

    /**
     * Forgets the seller and everything the app got through it: logins and servers, the panel's
     * settings, the remote block and command state, reports not yet sent and the content caches.
     */
    fun clearAndResetSellerData(context: Context) {
        RemoteAccessManager.clearRevokedAccess(context)
        listOf(PREFS_NAME, "garbevan_login", "garbevan_panel", "garbevan_panel_reports").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply()
        }
        context.getSharedPreferences("garbevan_device", Context.MODE_PRIVATE).edit()
            .remove("remote_blocked_seller")
            .remove("remote_command_result")
            .remove("remote_command_result_seller")
            .apply()
    }
}
