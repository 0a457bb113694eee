/*
 * Reapplies the home theme and then panel preferences, and does nothing once the activity is
 * finishing or destroyed.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivitySetupActionsThemeRefreshAction(
    private val activity: UltimateHomeActivity
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return

        activity.applyHomeTheme()
        activity.applyPanelPrefs()
    }
}
