/*
 * Sends onLiveReady for a login only while it is still the latest preload and its credential key
 * matches the stored active login. The checks run on the calling thread first, then again on the
 * main handler just before the callback.
 */
package com.garbevan.ultimate

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

internal class ServerSwitchReadyDeliverer(
    private val appContext: Context,
    private val login: ContentPreloadManager.LoginData,
    private val readyDelivered: AtomicBoolean,
    private val onLiveReady: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val active = ContentPreloadManager.getLoginData(appContext)
        // compareAndSet is evaluated last, so the shared flag is claimed only after both checks
        // pass; once claimed, it stays set even if the main-thread recheck later fails and nothing
        // is delivered.
        if (
            ContentPreloadManager.isLatestPreload(login) &&
            active?.accountCredentialKey == login.accountCredentialKey &&
            readyDelivered.compareAndSet(false, true)
        ) ContentPreloadManager.mainHandler.post {
            // The active account may have changed before this runs on the main thread.
            if (ContentPreloadManager.isLatestPreload(login) && ContentPreloadManager.getLoginData(appContext)?.accountCredentialKey == login.accountCredentialKey) onLiveReady()
        }
    }
}
