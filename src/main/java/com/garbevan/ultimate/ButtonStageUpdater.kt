/*
 * Shows a refresh stage as the home screen's refresh button text, disabling and dimming the
 * button; ManualRefreshResultHandler later re-enables it at full opacity.
 */
package com.garbevan.ultimate

internal class ButtonStageUpdater(private val activity: MobileHomeActivity) : (String) -> Unit {
    override fun invoke(stage: String) {
        activity.btnAtualizar.isEnabled = false
        activity.btnAtualizar.alpha = 0.7f
        activity.btnAtualizar.text = stage
    }
}
