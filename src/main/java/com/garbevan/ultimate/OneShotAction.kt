/*
 * Runs the optional action at most once, even when deliver races across threads.
 */
package com.garbevan.ultimate

import java.util.concurrent.atomic.AtomicBoolean

class OneShotAction(
    private val action: (() -> Unit)?
) {
    private val delivered = AtomicBoolean(false)

    fun deliver() {
        if (delivered.compareAndSet(false, true)) action?.invoke()
    }
}
