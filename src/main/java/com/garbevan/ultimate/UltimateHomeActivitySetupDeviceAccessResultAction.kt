/*
 * Handles a device access check result on the UI thread. Revoked access opens login; otherwise
 * theme, panel prefs and plan are reapplied, and a remote update check is run.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivitySetupDeviceAccessResultAction(
    private val activity: UltimateHomeActivity
) : (RemoteAccessManager.AccessCheckResult) -> Unit {
    override fun invoke(result: RemoteAccessManager.AccessCheckResult) {
        activity.runOnUiThread {
            if (result.revoked) {
                activity.openLoginAfterRemoteRevocation()
            } else {
                activity.applyHomeTheme()
                activity.applyPanelPrefs()
                activity.setupHomePlan()
                activity.checkRemoteUpdateOnHome()
            }
        }
    }
}
