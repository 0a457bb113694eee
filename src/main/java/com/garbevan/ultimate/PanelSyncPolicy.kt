/*
 * Stateless rules for reconciling a local panel config with the remote one. They decide which
 * config version to request and keep, when remote data or resolved access replaces local data,
 * when a pending credential counts as settled, and whether an item stays visible or the offline
 * cache is kept. Every function reads only its arguments, so callers may combine them in any
 * order.
 */
package com.garbevan.ultimate

object PanelSyncPolicy {
    /**
     * Because && binds tighter than ||, this is true when requested, or when a trimmed,
     * case-insensitive "trial" access is being replaced by "client".
     */
    fun shouldApplyResolvedAccess(
        requested: Boolean,
        currentAccessType: String,
        incomingAccessType: String
    ): Boolean = requested ||
        currentAccessType.trim().equals("trial", ignoreCase = true) &&
        incomingAccessType.trim().equals("client", ignoreCase = true)

    /**
     * The remote mode "Oculto" hides the item in every case, and an authoritative remote overrides
     * a local hide. For example, visible, locally hidden and not authoritative gives false.
     */
    fun isHotVisible(
        globallyVisible: Boolean,
        locallyHidden: Boolean,
        remoteAuthoritative: Boolean,
        remoteMode: String
    ): Boolean = globallyVisible &&
        remoteMode.trim().let { !it.equals("Oculto", ignoreCase = true) } &&
        (remoteAuthoritative || !locallyHidden)

    /**
     * A version of zero or below on either side counts as unknown and lets the remote apply.
     * Otherwise equal versions also apply: local 5 with remote 5 gives true, and with remote 4
     * gives false.
     */
    fun shouldApplyRemoteVersion(localConfigVersion: Long, remoteConfigVersion: Long): Boolean =
        localConfigVersion <= 0L || remoteConfigVersion <= 0L || remoteConfigVersion >= localConfigVersion

    fun shouldResolvePendingCredential(
        pendingBaseVersion: Long,
        remoteServerRevision: Long
    ): Boolean {
        // Without a positive remote revision, nothing is ever resolved.
        if (remoteServerRevision <= 0L) return false
        return pendingBaseVersion <= 0L || remoteServerRevision > pendingBaseVersion
    }

    fun advancedConfigVersion(
        localConfigVersion: Long,
        responseConfigVersion: Long
    ): Long = maxOf(localConfigVersion, responseConfigVersion.coerceAtLeast(0L))

    fun requestedConfigVersion(
        localConfigVersion: Long,
        hasPendingCredentials: Boolean
    ): Long =
        if (!hasPendingCredentials) {
            // While credentials are pending, 0 is requested instead of the local version.
            localConfigVersion.coerceAtLeast(0L)
        } else {
            0L
        }

    // Only a validated or discovered login has a base version; the pending base wins over the local one.
    fun mutationBaseVersion(
        validatedLogin: Boolean,
        discoveredLogin: Boolean,
        pendingBaseVersion: Long,
        localConfigVersion: Long
    ): Long {
        if (!validatedLogin && !discoveredLogin) return 0L
        return pendingBaseVersion
            .takeIf { it > 0L }
            ?: localConfigVersion.takeIf { it > 0L }
            ?: 0L
    }

    fun shouldRetainOfflineCache(
        panelReachable: Boolean,
        accessRevoked: Boolean
    ): Boolean = !panelReachable && !accessRevoked

    /**
     * Matching non-blank trimmed user names and exactly equal passwords resolve at once; otherwise
     * the revision rule decides.
     */
    fun shouldResolvePendingCredential(
        pendingBaseVersion: Long,
        remoteServerRevision: Long,
        pendingUser: String,
        pendingPass: String,
        remoteUser: String,
        remotePass: String
    ): Boolean {
        val pendingName = pendingUser.trim()
        val remoteName = remoteUser.trim()
        return (
            pendingName.isNotBlank() &&
                pendingPass.isNotBlank() &&
                pendingName == remoteName &&
                pendingPass == remotePass
            ) || shouldResolvePendingCredential(pendingBaseVersion, remoteServerRevision)
    }
}
