/*
 * Runs the home activity's notification badge refresh as a no-argument action.
 */
package com.garbevan.ultimate

internal class RefreshSystemHealthBadgeAction(private val activity: MobileHomeActivity) : () -> Unit {
    override fun invoke() = activity.refreshNotificationBadge()
}
