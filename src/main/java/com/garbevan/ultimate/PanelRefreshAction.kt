/*
 * Unless the home activity is finishing or destroyed, reapplies its theme, then its panel visuals,
 * then refreshes its notification badge.
 */
package com.garbevan.ultimate

internal class PanelRefreshAction(private val activity: MobileHomeActivity) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.applyTheme()
        activity.applyPanelVisuals()
        activity.refreshNotificationBadge()
    }
}
