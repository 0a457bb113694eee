/*
 * Adapts a failure-list callback to onComplete and reads the shared preparedDns reference only
 * when invoked, so whatever value it holds at that moment is reported.
 */
package com.garbevan.ultimate

import java.util.concurrent.atomic.AtomicReference

internal class PrepareCatalogResultHandler(
    private val onComplete: (String, List<String>) -> Unit,
    private val preparedDns: AtomicReference<String>
) : (List<String>) -> Unit {
    override fun invoke(failures: List<String>) {
        onComplete(preparedDns.get(), failures)
    }
}
