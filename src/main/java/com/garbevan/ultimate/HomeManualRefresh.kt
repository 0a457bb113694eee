/*
 * Runs a manual refresh in two stages on the main thread: first the panel configuration and remote
 * access status, then the catalog for the active server. Each run is an Attempt stored in active.
 * Every async callback is posted to the main handler and ignored unless its attempt is still
 * active. One timeout slot per attempt is rearmed between stages. finish and cancel both clear
 * active, remove the timeout and detach the sync listener.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Handler
import android.os.Looper

class HomeManualRefresh(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var active: Attempt? = null

    data class Result(
        val failed: List<String> = emptyList(),
        val revoked: Boolean = false,
        val sellerBlocked: Boolean = false
    ) {
        /**
         * A run with no failures gives the success text; otherwise the labels are joined, e.g.
         * [painel, conteúdo (tempo limite)] lists both.
         */
        val message get() = if (failed.isEmpty()) "Conteúdo atualizado" else "Falha ao atualizar: ${failed.joinToString()}"
    }

    val isRunning: Boolean get() = active != null

    fun start(onStage: (String) -> Unit, onPanelSynced: () -> Unit, onDone: (Result) -> Unit) =
        start(onStage, onPanelSynced, {}, onDone)

    /**
     * onProgress gets the catalog's sync states while the catalog stage runs, on the main thread.
     */
    fun start(
        onStage: (String) -> Unit,
        onPanelSynced: () -> Unit,
        onProgress: (ContentPreloadManager.SyncState) -> Unit,
        onDone: (Result) -> Unit
    ) {
        // Only one run at a time; a second call while one is active is dropped without invoking
        // any of its callbacks.
        if (isRunning) return
        val attempt = Attempt(onStage, onPanelSynced, onDone, onProgress)
        active = attempt
        onStage("Sincronizando painel…")
        // If the panel stage stalls, the catalog stage still starts after 40 seconds, with the
        // panel counted as failed.
        setTimeout(attempt, 40_000L) { refreshCatalog(attempt, false) }
        PanelConfigManager.refreshWithResult(appContext) { panelResult ->
            handler.post {
                // Skips the callback if the run was cancelled or the timeout already moved it on
                // to the catalog stage.
                if (active != attempt || !attempt.loadingPanel) return@post
                RemoteAccessManager.checkStatusAndApply(appContext, false, syncReason = "manual_refresh") { status ->
                    handler.post {
                        if (active != attempt || !attempt.loadingPanel) return@post
                        // A revoked status ends the run at once, with no catalog refresh and an
                        // empty failure list.
                        if (status.revoked) finish(attempt, Result(revoked = true)) else {
                            val authorized = status.reachable && status.applied
                            // The panel counts as ready only if both the refresh and the
                            // authorization succeeded, but either one alone still fires
                            // onPanelSynced.
                            if (panelResult.ok || authorized) attempt.onPanelSynced()
                            refreshCatalog(attempt, panelResult.ok && authorized)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike finish, cancelling never calls onDone; it also stops the catalog job if one was
     * started.
     */
    fun cancel() {
        val attempt = active ?: return
        active = null
        attempt.timeout?.let(handler::removeCallbacks)
        attempt.listener?.let(ContentPreloadManager::removeListener)
        attempt.cancelCatalog?.invoke()
    }

    private fun refreshCatalog(attempt: Attempt, panelReady: Boolean) {
        // loadingPanel makes this run once per attempt, whichever of the panel callback or the
        // 40-second timeout arrives first.
        if (active != attempt || !attempt.loadingPanel) return
        attempt.loadingPanel = false
        val panelFailures = if (panelReady) emptyList() else listOf("painel")
        attempt.onStage("Atualizando conteúdo…")
        attempt.listener = object : ContentPreloadManager.Listener {
            override fun onSyncStateChanged(state: ContentPreloadManager.SyncState) {
                if (active == attempt) attempt.onProgress(state)
            }
        }.also(ContentPreloadManager::addListener)
        // Replaces the panel timeout; on expiry the catalog job is cancelled and the run ends with
        // a timeout failure.
        setTimeout(attempt, 90_000L) {
            attempt.cancelCatalog?.invoke()
            finish(attempt, Result(panelFailures + "conteúdo (tempo limite)"))
        }
        attempt.cancelCatalog = ContentPreloadManager.refreshForActiveServer(appContext) { catalogFailures ->
            handler.post { finish(attempt, Result(panelFailures + catalogFailures)) }
        }
    }

    private fun setTimeout(attempt: Attempt, delayMillis: Long, onTimeout: () -> Unit) {
        attempt.timeout?.let(handler::removeCallbacks)
        // A runnable left over from an ended attempt does nothing because of the active check.
        val runnable = Runnable { if (active == attempt) onTimeout() }
        attempt.timeout = runnable
        handler.postDelayed(runnable, delayMillis)
    }

    private fun finish(attempt: Attempt, result: Result) {
        // Makes finishing idempotent, so only the first of the catalog callback, the timeout or
        // the revocation delivers onDone.
        if (active != attempt) return
        active = null
        attempt.timeout?.let(handler::removeCallbacks)
        attempt.listener?.let(ContentPreloadManager::removeListener)
        attempt.onDone(result)
    }

    /**
     * Per-run state, compared by identity against active to reject callbacks from earlier runs.
     */
    private class Attempt(
        val onStage: (String) -> Unit,
        val onPanelSynced: () -> Unit,
        val onDone: (Result) -> Unit,
        val onProgress: (ContentPreloadManager.SyncState) -> Unit,
        var listener: ContentPreloadManager.Listener? = null,
        var loadingPanel: Boolean = true,
        var timeout: Runnable? = null,
        var cancelCatalog: (() -> Unit)? = null
    )
}
