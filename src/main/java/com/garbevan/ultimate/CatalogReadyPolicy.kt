/*
 * Cached live channels may be delivered only when a cache exists, no server switch is pending, and
 * the caller allows it.
 */
package com.garbevan.ultimate

internal object CatalogReadyPolicy {
    fun canDeliverCachedLive(
        hasCachedLive: Boolean,
        pendingServerSwitch: Boolean,
        allowCachedLiveReady: Boolean,
    ): Boolean = hasCachedLive && !pendingServerSwitch && allowCachedLiveReady
}
