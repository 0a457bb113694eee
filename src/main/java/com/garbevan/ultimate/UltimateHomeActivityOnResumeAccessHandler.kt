/*
 * Handles the access check made on resume. The result is ignored when the server is unreachable or
 * the activity is closing. On the UI thread, revoked access opens login; otherwise panel prefs,
 * theme and plan are reapplied.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivityOnResumeAccessHandler(
    private val activity: UltimateHomeActivity
) : (RemoteAccessManager.AccessCheckResult) -> Unit {
    override fun invoke(result: RemoteAccessManager.AccessCheckResult) {
        if (!result.reachable ||
            activity.isFinishing ||
            activity.isDestroyed
        ) {
            return
        }

        activity.runOnUiThread {
            if (result.revoked) {
                activity.openLoginAfterRemoteRevocation()
            } else {
                activity.applyPanelPrefs()
                activity.applyHomeTheme()
                activity.setupHomePlan()
            }
        }
    }
}
