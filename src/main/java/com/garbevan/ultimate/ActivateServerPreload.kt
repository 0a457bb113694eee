/*
 * Deferred action that, when invoked, runs the post-cache-restore synchronization for this login,
 * passing the application context and null.
 */
package com.garbevan.ultimate

import android.content.Context

internal class ActivateServerPreload(
    private val context: Context,
    private val login: ContentPreloadManager.LoginData
) : () -> Unit {
    override fun invoke() {
        ContentPreloadManager.synchronizeAfterCacheRestore(context.applicationContext, login, null)
    }
}
