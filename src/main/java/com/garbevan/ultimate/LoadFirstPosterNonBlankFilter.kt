/*
 * Keeps strings that are neither empty nor made only of whitespace.
 */
package com.garbevan.ultimate

internal object LoadFirstPosterNonBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
