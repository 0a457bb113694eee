/*
 * Adapts a OneShotAction into a plain callback: each invocation calls its deliver method.
 */
package com.garbevan.ultimate

internal class DeliverCacheReadyAction(private val receiver: OneShotAction) : () -> Unit {
    override fun invoke() = receiver.deliver()
}
