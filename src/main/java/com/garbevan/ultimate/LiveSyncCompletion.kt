/*
 * Completion callback for the live channel sync: it reports progress 35 when progress is visible,
 * then always signals success to onDone.
 */
package com.garbevan.ultimate

internal class LiveSyncCompletion(
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais sincronizados")
        onDone(true)
    }
}
