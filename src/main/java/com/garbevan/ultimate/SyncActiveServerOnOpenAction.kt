/*
 * For the latest preload, may report cached live readiness at once, then prepares the cache and
 * synchronizes with the server, passing the same deliver callback along.
 */
package com.garbevan.ultimate

import android.content.Context

internal class SyncActiveServerOnOpenAction(
    private val login: ContentPreloadManager.LoginData,
    private val appContext: Context,
    private val deliverCacheReady: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A superseded login returns here without reading prefs or touching the cache.
        if (!ContentPreloadManager.isLatestPreload(login)) return
        val key = ContentPreloadManager.pendingSyncKey(login.syncKey)
        val pendingServerSync = ContentPreloadManager.syncPrefs(appContext).getBoolean(key, false)
        // The policy gets whether the live cache holds this login's cacheKey and whether a server
        // sync is pending for its sync key.
        if (CatalogReadyPolicy.canDeliverCachedLive(LivePreloadStore.cache.containsKey(login.cacheKey), pendingServerSync, true)) {
            deliverCacheReady()
        }
        // Synchronization starts only from prepareCache's completion callback, so it runs after
        // the cache step.
        ContentPreloadManager.prepareCache(appContext, login) {
            ContentPreloadManager.synchronizeAfterCacheRestore(appContext, login, deliverCacheReady)
        }
    }
}
