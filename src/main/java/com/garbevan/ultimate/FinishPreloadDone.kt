/*
 * Completion action that does nothing, usable wherever a no-argument callback is required.
 */
package com.garbevan.ultimate

internal object FinishPreloadDone : () -> Unit {
    override fun invoke(): Unit = Unit
}
