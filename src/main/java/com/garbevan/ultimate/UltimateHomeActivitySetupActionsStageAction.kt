/*
 * Disables btnAtualizar and shows each reported stage as its label; the result action later
 * restores both.
 */
package com.garbevan.ultimate

internal class UltimateHomeActivitySetupActionsStageAction(
    private val activity: UltimateHomeActivity
) : (String) -> Unit {
    override fun invoke(stage: String) {
        activity.btnAtualizar.isEnabled =
            false

        activity.btnAtualizar.text =
            stage
    }
}
