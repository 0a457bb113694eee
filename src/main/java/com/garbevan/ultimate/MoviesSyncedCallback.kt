/*
 * Final step of the movie sync: reports 70 percent with "Filmes sincronizados" when progress is
 * shown, then signals success.
 */
package com.garbevan.ultimate

internal class MoviesSyncedCallback(
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 70, "Filmes sincronizados")
        onDone(true)
    }
}
