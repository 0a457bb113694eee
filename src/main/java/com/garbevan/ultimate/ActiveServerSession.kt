/*
 * Switches the active server in the garbevan_login preferences and commits remotely prepared
 * accesses. select copies one server's saved per-server keys into the shared active keys in a
 * single synchronous commit. When asked, it also resets content caches, but only if the server
 * really changes. accountFingerprint hashes the active server with its credentials.
 * activatePreparedAccess compares that hash with a fingerprint the caller took earlier, inside
 * CredentialSyncCoordinator.withLock, so an access is stored and selected only if the account has
 * not changed in between.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Selects a server whose credentials are saved and commits it as the active
 * session in a single preferences commit.
 */
object ActiveServerSession {
    const val EXTRA_SELECTED_SERVER = "GARBEVAN_SELECTED_SERVER"

    /**
     * Returns false when the name normalizes to blank, when no saved user and password exist for
     * it, or when the commit fails. Otherwise it returns true only if both server and auto_server
     * read back as the selected name.
     */
    fun select(
        context: Context,
        serverName: String,
        resetMemoryContent: Boolean = false,
    ): Boolean {
        val selected = ServerRegistry.normalizeServerName(serverName)
        if (selected.isBlank()) return false

        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val user = prefs.getString("${selected}_user", "").orEmpty()
        val pass = prefs.getString("${selected}_pass", "").orEmpty()
        if (user.isBlank() || pass.isBlank()) return false

        // The previous server is read before the write so the cache reset below can tell a real
        // switch from a reselection.
        val previous = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        val savedUrl = ServerRegistry.getServerUrl(context, selected)
        val displayName = prefs.getString("${selected}_display_name", selected).orEmpty()
            .ifBlank { selected }

        // commit is used instead of apply so the write is finished before the read-back check. The
        // access_type and trial_expires_at keys are removed for the newly selected account.
        val written = prefs.edit()
            .putString("server", selected)
            .putString("auto_server", selected)
            .putString("server_display_name", displayName)
            .putString("account_expire", prefs.getString("${selected}_expire", "").orEmpty())
            .putBoolean("auto_login", true)
            .remove("access_type")
            .remove("trial_expires_at")
            .apply {
                if (savedUrl.isNotBlank()) putString("${selected}_url", savedUrl)
            }
            .commit()

        if (!written) return false
        // Caches are reset only on an actual change, so reselecting the current server keeps its
        // loaded content.
        if (resetMemoryContent && previous != selected) {
            ContentDiskCache.invalidatePendingLoads()
            ContentPreloadManager.resetTransientStateForServerSwitch()
            ContentPreloadManager.markServerSwitchPending(context)
            LiveChannelsActivity.resetInitialOpenAfterServerSwitch(selected)
        }
        return prefs.getString("server", "").orEmpty().let(ServerRegistry::normalizeServerName) == selected &&
            prefs.getString("auto_server", "").orEmpty().let(ServerRegistry::normalizeServerName) == selected
    }

    /** The active server, user and password as AccessHandoffPolicy fingerprints them. */
    fun accountFingerprint(context: Context): String {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // auto_server is preferred, and server is used when it is missing.
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        // The base URL is passed as blank, so the fingerprint covers only the server name, user
        // and password.
        return AccessHandoffPolicy.fingerprint(
            server,
            "",
            prefs.getString("${server}_user", "").orEmpty(),
            prefs.getString("${server}_pass", "").orEmpty()
        )
    }

    /**
     * Saves an access whose catalog was prepared on dns and makes it the active one. Returns
     * false, writing nothing, when the active account is no longer the one seen before
     * (fingerprint before).
     */
    fun activatePreparedAccess(
        context: Context,
        before: String,
        prepared: JSONObject,
        server: String,
        dns: String,
        user: String,
        pass: String,
    ): Boolean = CredentialSyncCoordinator.withLock {
        // The fingerprint check, the save and the select all run inside one withLock block.
        if (accountFingerprint(context) != before) return@withLock false
        val displayName = prepared.optString("displayServer", server).trim().ifBlank { server }
        // The expiry comes from expire, falls back to expiration, and is empty when neither is
        // present.
        val expire = prepared.optString("expire", prepared.optString("expiration", "")).trim()
        // The access is stored with makeActive = false. Activation happens through select below,
        // which resets caches when the server changes.
        if (!ServerCredentialStore.saveValidated(
                context, server, user, pass, dns, expire, displayName,
                autoLogin = true, makeActive = false, source = "remote_command"
            )
        ) return@withLock false
        ServerRegistry.markServerAllowed(context, server)
        select(context, server, resetMemoryContent = true)
    }
}
