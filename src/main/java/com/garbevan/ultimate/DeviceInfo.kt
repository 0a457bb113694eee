/*
 * Holds identifying, model and version details for one device; hardwareId falls back to deviceId
 * and both legacy fields default to empty.
 */
package com.garbevan.ultimate

data class DeviceInfo(
    val deviceId: String,
    val androidId: String,
    val macAddress: String,
    val model: String,
    val manufacturer: String,
    val androidVersion: String,
    val appVersion: String,
    val hardwareId: String = deviceId,
    val legacyDeviceId: String = "",
    val legacyMacAddress: String = ""
)
