/*
 * On the UI thread, reapplies theme and panel preferences, rebuilds the home plan and checks for a
 * remote update, without checking the activity's lifecycle.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivitySetupDeviceSpecialAccessAction(
    private val activity: UltimateHomeActivity
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.applyHomeTheme()
            activity.applyPanelPrefs()
            activity.setupHomePlan()
            activity.checkRemoteUpdateOnHome()
        }
    }
}
