/*
 * Completion handler for a manual refresh. It re-enables btnAtualizar and restores its label,
 * undoing the stage action's progress text. Then revoked access opens login; otherwise the plan is
 * rebuilt and the result message is shown in a toast.
 */
package com.garbevan.ultimate

import android.widget.Toast

internal class UltimateHomeActivitySetupActionsResultAction(
    private val activity: UltimateHomeActivity
) : (HomeManualRefresh.Result) -> Unit {
    override fun invoke(result: HomeManualRefresh.Result) {
        if (activity.isFinishing || activity.isDestroyed) return

        activity.btnAtualizar.isEnabled = true
        activity.btnAtualizar.text = "Atualizar"

        if (result.revoked) {
            activity.openLoginAfterRemoteRevocation()
        } else {
            activity.setupHomePlan()
            Toast.makeText(
                activity,
                result.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
