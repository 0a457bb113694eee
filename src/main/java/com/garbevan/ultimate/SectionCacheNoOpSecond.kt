/*
 * Supplies a second parameterless callback that does nothing and returns Unit.
 */
package com.garbevan.ultimate

internal object SectionCacheNoOpSecond : () -> Unit {
    override fun invoke() = Unit
}
