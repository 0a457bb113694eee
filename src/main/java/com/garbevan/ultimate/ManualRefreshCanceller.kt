/*
 * Binds a login so that calling this object cancels that login's manual refresh.
 */
package com.garbevan.ultimate

internal class ManualRefreshCanceller(
    private val login: ContentPreloadManager.LoginData
) : () -> Unit {
    override fun invoke() {
        ContentPreloadManager.cancelManualRefresh(login)
    }
}
