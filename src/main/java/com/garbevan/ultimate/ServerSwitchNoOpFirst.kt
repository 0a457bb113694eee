/*
 * Supplies a callback that has no effect when invoked.
 */
package com.garbevan.ultimate

internal object ServerSwitchNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}
