/*
 * Submit action for the PIN dialog in front of the hot screen. It compares the entered digits with
 * the stored parental PIN. On a match it dismisses the dialog and opens HotActivity through
 * btnHot; otherwise it shows an error toast.
 */
package com.garbevan.ultimate

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast

internal class UltimateHomeActivityOpenHotPinSubmitAction(
    private val prefs: SharedPreferences,
    private val pinPad: NumericPinPad,
    private val dialog: AlertDialog,
    private val activity: UltimateHomeActivity
) : () -> Unit {
    override fun invoke() {
        // If no PIN has been saved, the expected PIN is "0000".
        val savedPin =
            prefs.getString("parental_pin", "0000")

        if (pinPad.value == savedPin) {
            dialog.dismiss()

            activity.openHomeDestination(
                activity.btnHot,
                Intent(
                    activity,
                    HotActivity::class.java
                )
            )
        } else {
            Toast.makeText(
                activity,
                "PIN incorreto",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
