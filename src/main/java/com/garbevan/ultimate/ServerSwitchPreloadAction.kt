/*
 * When invoked, starts a preload for the stored login without progress display and with existing
 * content refreshed, reporting live readiness, cached data included, through deliverReady.
 */
package com.garbevan.ultimate

import android.content.Context

internal class ServerSwitchPreloadAction(
    private val appContext: Context,
    private val login: ContentPreloadManager.LoginData,
    private val deliverReady: () -> Unit,
) : () -> Unit {
    override fun invoke() =
        ContentPreloadManager.startPreload(
            appContext, login, showProgress = false, refreshExisting = true, onLiveReady = deliverReady,
            allowCachedLiveReady = true,
        )
}
