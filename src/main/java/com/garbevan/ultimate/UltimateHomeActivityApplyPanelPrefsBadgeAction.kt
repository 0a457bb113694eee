/*
 * Function object that, when invoked, only refreshes the activity's notification badge.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivityApplyPanelPrefsBadgeAction(
    private val activity: UltimateHomeActivity
) : () -> Unit {
    override fun invoke() {
        activity.refreshNotificationBadge()
    }
}
