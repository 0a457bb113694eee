/*
 * Supplies a callback that does nothing when invoked.
 */
package com.garbevan.ultimate

internal object CacheRestoreNoOp : () -> Unit {
    override fun invoke() = Unit
}
