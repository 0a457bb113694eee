/*
 * Handles the result of a manual refresh. It restores the refresh button, then either sends the
 * user to login when the result is revoked or rebuilds the home plan and shows the result message.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.widget.Toast

internal class ManualRefreshResultHandler(private val activity: MobileHomeActivity) : (HomeManualRefresh.Result) -> Unit {
    override fun invoke(result: HomeManualRefresh.Result) {
        // No UI work is done once the activity is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.btnAtualizar.isEnabled = true
        activity.btnAtualizar.alpha = 1f
        activity.btnAtualizar.text = "Atualizar"
        if (result.revoked) {
            val intent = Intent(activity, LoginActivity::class.java)
            // Clearing the task removes the home screen from the back stack, so back cannot return
            // to it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        } else {
            activity.setupHomePlan()
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
        }
    }
}
