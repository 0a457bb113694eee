/*
 * Marks the trial home notice as acknowledged: it clears the pending flag and records which notice
 * key was seen, in one asynchronously applied edit.
 */
package com.garbevan.ultimate

import android.content.SharedPreferences

internal class UltimateHomeActivityTrialAccessAcknowledgeAction(
    private val prefs: SharedPreferences,
    private val noticeKey: String
) : () -> Unit {
    override fun invoke() {
        prefs.edit()
            .putBoolean("trial_home_notice_pending", false)
            .putString("trial_home_notice_ack_key", noticeKey)
            .apply()
    }
}
