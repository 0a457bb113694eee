/*
 * Adapts a no-argument callback to accept a Boolean; the value is ignored and the callback is
 * called.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivitySetupDeviceAccessUiAction(
    private val applySpecialAccessUi: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        applySpecialAccessUi()
    }
}
