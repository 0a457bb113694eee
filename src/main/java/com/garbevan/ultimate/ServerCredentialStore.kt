/*
 * Keeps per-server login credentials in SharedPreferences, both as flat per-server keys and as a
 * JSON index of access records, and reconciles that index with a snapshot coming from the panel.
 * saveValidated writes a validated login and, when the pair changes, stores SHA-256 fingerprints
 * of the new and old pair in a separate preferences file. resolveRemote later compares
 * panel-supplied credentials against those fingerprints, so a panel that still reports the old
 * pair does not overwrite a newer local one. replaceRemoteSnapshot builds a plan with the pure
 * planRemoteSnapshot, rewrites the index and flat keys, picks the active server and then drops
 * runtime caches for changed servers.
 */
package com.garbevan.ultimate

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ServerCredentialStore {
    /**
     * Empty strings mean nothing is stored for the server.
     */
    data class Credentials(val user: String, val password: String)

    /**
     * One entry of the JSON index; records created by saveValidated keep the empty updatedAt and
     * zero lastSyncAt defaults, while panel records get lastSyncAt stamped during planning.
     */
    data class AccessRecord(
        val server: String,
        val user: String,
        val password: String,
        val serverUrl: String,
        val expiration: String,
        val displayName: String,
        val status: String,
        val lastTestAt: Long,
        val source: String,
        val updatedAt: String = "",
        // Momento da ultima reconciliacao com o painel.
        val lastSyncAt: Long = 0L
    )

    /**
     * nextActiveServer is null when no enabled record remains and the access type is not trial or
     * sos.
     */
    data class SnapshotPlan(
        val records: List<AccessRecord>,
        val changedServers: Set<String>,
        val removedServers: Set<String>,
        val nextActiveServer: String?,
        val activeServerChanged: Boolean
    )

    data class ReconcileResult(
        val changedServers: Set<String>,
        val removedServers: Set<String>,
        val activeServerChanged: Boolean
    )

    /**
     * Holds only the fingerprint keys used by resolveRemote, kept apart from the login file.
     */
    private const val STATE_PREFS = "garbevan_credential_state"
    /**
     * Holds the flat per-server keys, the active-server keys and the JSON index together.
     */
    private const val LOGIN_PREFS = "garbevan_login"
    private const val KEY_ACCESS_INDEX = "server_accesses_v1"

    /**
     * Reads the flat keys, not the JSON index; a missing server yields two empty strings.
     */
    fun read(context: Context, serverName: String): Credentials {
        val server = ServerRegistry.normalizeServerName(serverName)
        val prefs = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        return Credentials(
            user = prefs.getString("${server}_user", "").orEmpty(),
            password = prefs.getString("${server}_pass", "").orEmpty()
        )
    }

    @Synchronized
    fun saveValidated(
        context: Context,
        serverName: String,
        user: String,
        password: String,
        serverUrl: String,
        expiration: String,
        displayName: String,
        autoLogin: Boolean,
        makeActive: Boolean,
        source: String = "app"
    ): Boolean {
        val server = ServerRegistry.normalizeServerName(serverName)
        // Rejects the save without writing anything when any of the three values is blank after
        // normalization.
        if (server.isBlank() || user.isBlank() || password.isBlank()) return false

        // Read before any write so the old pair can still be compared and fingerprinted below.
        val previous = read(context, server)
        // Keying by server makes this save replace only its own entry and keep all others.
        val indexed = readAll(context).associateBy { it.server }.toMutableMap()
        val normalizedUrl = PanelConfigManager.normalizeUrl(serverUrl)
        val normalizedExpiration = expiration.trim()
        val normalizedDisplayName = displayName.trim().ifBlank { server }
        val normalizedSource = source.trim().ifBlank { "app" }

        // Status is reset to "Ativo", and updatedAt and lastSyncAt fall back to their defaults,
        // dropping any values the old entry had.
        indexed[server] = AccessRecord(
            server = server,
            user = user.trim(),
            password = password,
            serverUrl = normalizedUrl,
            expiration = normalizedExpiration,
            displayName = normalizedDisplayName,
            status = "Ativo",
            lastTestAt = System.currentTimeMillis(),
            source = normalizedSource
        )

        // A single editor lets the flat keys and the index land in the same commit.
        val prefs = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit()
            .putString("${server}_user", user.trim())
            .putString("${server}_pass", password)
            .putString("${server}_url", normalizedUrl)
            .putString("${server}_expire", normalizedExpiration)
            .putString("${server}_display_name", normalizedDisplayName)
            .putString(KEY_ACCESS_INDEX, accessRecordsToJson(indexed.values).toString())
            .putBoolean("auto_login", autoLogin)

        // The active-server keys move only on request, while auto_login is written on every save.
        if (makeActive) {
            prefs.putString("server", server)
                .putString("auto_server", server)
                .putString("server_display_name", normalizedDisplayName)
                .putString("account_expire", normalizedExpiration)
        }
        // Compares the untrimmed user with the stored trimmed one, so a user with surrounding
        // spaces counts as changed on every save.
        val credentialsChanged = !previous.user.equals(user, ignoreCase = false) ||
                !previous.password.equals(password, ignoreCase = false)
        // commit is synchronous; on failure the method returns before any fingerprint is written,
        // so protection exists only for a persisted login.
        if (!prefs.commit()) return false

        if (credentialsChanged) {
            // expected holds the new pair and previous the old one; for a first save the old pair
            // is two empty strings.
            context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(expectedKey(server), fingerprint(user, password))
                .putString(previousKey(server), fingerprint(previous.user, previous.password))
                .putLong(changedAtKey(server), System.currentTimeMillis())
                .apply()
        }
        return true
    }

    /**
     * Parses the JSON index; a blank value gives an empty list.
     */
    fun readAll(context: Context): List<AccessRecord> {
        val raw = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACCESS_INDEX, "")
            .orEmpty()

        if (raw.isBlank()) return emptyList()
        // Any parse error discards the whole list rather than returning the entries read so far.
        return runCatching {
            val array = JSONArray(raw)
            val result = mutableListOf<AccessRecord>()
            for (index in 0 until array.length()) {
                // Non-object entries are skipped, and entries lacking server, user or password are
                // dropped; other missing fields get the defaults below.
                val item = array.optJSONObject(index) ?: continue
                val server = ServerRegistry.normalizeServerName(item.optString("server", ""))
                val user = item.optString("user", "").trim()
                val password = item.optString("password", "")
                if (server.isNotBlank() && user.isNotBlank() && password.isNotBlank()) {
                    result.add(AccessRecord(
                        server = server,
                        user = user,
                        password = password,
                        serverUrl = PanelConfigManager.normalizeUrl(item.optString("serverUrl", "")),
                        expiration = item.optString("expiration", "").trim(),
                        displayName = item.optString("displayName", server).trim().ifBlank { server },
                        status = item.optString("status", "Ativo").trim().ifBlank { "Ativo" },
                        lastTestAt = item.optLong("lastTestAt", 0L),
                        source = item.optString("source", "app").trim().ifBlank { "app" },
                        updatedAt = item.optString("updatedAt", "").trim(),
                        lastSyncAt = item.optLong("lastSyncAt", 0L)
                    ))
                }
            }
            result
        }.getOrDefault(emptyList())
    }

    fun knownServerNames(context: Context): Set<String> {
        return readAll(context).map { it.server }.toSet()
    }

    /**
     * Falls back to "Ativo" when the server has no index entry.
     */
    fun status(context: Context, serverName: String): String {
        val server = ServerRegistry.normalizeServerName(serverName)
        return readAll(context).firstOrNull { it.server == server }?.status ?: "Ativo"
    }

    /**
     * Matching ignores case and surrounding spaces; "Temporariamente indisponivel" is not in the
     * set, so a server marked that way is never chosen as the active one.
     */
    fun isEnabledStatus(status: String): Boolean {
        val normalized = status.trim().lowercase()
        return normalized in setOf("ativo", "active", "online", "liberado", "enabled")
    }

    /**
     * Takes no Context and touches no storage; now is only stamped into lastSyncAt of remote
     * records.
     */
    fun planRemoteSnapshot(
        previousRecords: Collection<AccessRecord>,
        remoteRecords: Collection<AccessRecord>,
        preserveServers: Set<String>,
        currentServer: String,
        currentAccessType: String,
        now: Long
    ): SnapshotPlan {
        // Keys are normalized names; if two records normalize to the same name, the later one
        // wins.
        val previous = previousRecords.associateBy { it.server.normalizeServer() }
            .mapValues { (server, record) -> record.copy(server = server) }
        val protectedServers = preserveServers.map { it.normalizeServer() }
            .filter { it.isNotBlank() }
            .toSet()

        // A blank display name falls back to the normalized server name, and a blank source
        // becomes "panel".
        val normalizedRemote = remoteRecords.map { remote ->
            remote.copy(
                server = remote.server.normalizeServer(),
                serverUrl = PanelConfigManager.normalizeUrl(remote.serverUrl),
                displayName = remote.displayName.trim().ifBlank { remote.server.normalizeServer() },
                status = remote.status.trim().ifBlank { "Ativo" },
                source = remote.source.trim().ifBlank { "panel" },
                lastSyncAt = now
            )
        }
        // Remote entries missing server, user or password are dropped, so a stored server sent
        // this way ends up in removedServers.
        val validRemote = normalizedRemote.filter {
            it.server.isNotBlank() && it.user.isNotBlank() && it.password.isNotBlank()
        }
        val afterRemote = validRemote.associateBy { it.server }.toMutableMap()
        // A preserved server keeps its stored record whether the panel sent a different one or
        // none; a preserved name with no stored record is left as the panel sent it.
        protectedServers.forEach { server ->
            previous[server]?.let { afterRemote[server] = it }
        }
        val removedServers = previous.keys
            .filter { it !in afterRemote }
            .toSet()
        // Both removals and additions count as changes. Example: stored {a, b}, remote {b with a
        // new password, c} → removed {a}, changed {a, b, c}.
        val changedServers = (previous.keys + afterRemote.keys)
            .filterTo(mutableSetOf()) { server ->
                !equivalent(previous[server], afterRemote[server])
            }

        val normalizedCurrent = currentServer.normalizeServer()
        val preferred = afterRemote.values
            .firstOrNull { it.server == normalizedCurrent && isEnabledStatus(it.status) }
        // trial and sos keep the current server; otherwise the current server is kept if it is
        // still present and enabled, else the first enabled record in map order, else null.
        val nextActive = when {
            currentAccessType.trim().lowercase() in setOf("trial", "sos") ->
                normalizedCurrent.takeIf { it.isNotBlank() }
            preferred != null -> preferred.server
            else -> afterRemote.values.firstOrNull { isEnabledStatus(it.status) }?.server
        }
        // Never true for trial or sos; a blank current server with a null target compares "" to ""
        // and stays false.
        val activeChanged = currentAccessType.trim().lowercase() !in setOf("trial", "sos") &&
                nextActive.orEmpty() != normalizedCurrent

        return SnapshotPlan(
            records = afterRemote.values.toList(),
            changedServers = changedServers,
            removedServers = removedServers,
            nextActiveServer = nextActive,
            activeServerChanged = activeChanged
        )
    }

    @Synchronized
    fun replaceRemoteSnapshot(
        context: Context,
        remoteRecords: Collection<AccessRecord>,
        preserveServers: Set<String> = emptySet()
    ): ReconcileResult {
        val now = System.currentTimeMillis()
        val existing = readAll(context)
        val login = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        // The index read above is already normalized by readAll, so the current name is normalized
        // the same way to match its keys.
        val currentServer = login.getString("server", "").orEmpty().normalizeServer()
        val currentAccessType = login.getString("access_type", "").orEmpty().lowercase()
        val plan = planRemoteSnapshot(
            previousRecords = existing,
            remoteRecords = remoteRecords,
            preserveServers = preserveServers,
            currentServer = currentServer,
            currentAccessType = currentAccessType,
            now = now
        )
        val beforeByServer = existing.associateBy { it.server }
        val afterByServer = plan.records.associateBy { it.server }
        val changedServers = plan.changedServers
        val removedServers = plan.removedServers

        // The index is replaced wholesale by the plan's records, preserved ones included.
        val edit = login.edit()
            .putString(KEY_ACCESS_INDEX, accessRecordsToJson(afterByServer.values).toString())

        (beforeByServer.keys - afterByServer.keys).forEach { server ->
            edit.remove("${server}_user")
                .remove("${server}_pass")
                .remove("${server}_url")
                .remove("${server}_expire")
                .remove("${server}_display_name")
            // clearProtection writes the state file with its own apply, independently of this
            // login editor's commit.
            clearProtection(context, server)
        }

        // Every surviving record is rewritten to the flat keys, which keeps them in line with the
        // index.
        afterByServer.values.forEach { record ->
            edit.putString("${record.server}_user", record.user)
                .putString("${record.server}_pass", record.password)
                .putString("${record.server}_url", record.serverUrl)
                .putString("${record.server}_expire", record.expiration)
                .putString("${record.server}_display_name", record.displayName)
            // Protection is cleared for surviving servers too, so after a reconcile no server
            // keeps fingerprints and resolveRemote accepts whatever the panel sends.
            clearProtection(context, record.server)
        }

        val preservesTemporaryAccess = currentAccessType in setOf("trial", "sos")
        if (plan.activeServerChanged && !preservesTemporaryAccess) {
            val fallback = plan.nextActiveServer?.let { afterByServer[it] }
            // With no enabled target left, the active selection is erased and auto login is
            // switched off.
            if (fallback == null) {
                edit.remove("server").remove("auto_server").remove("server_display_name")
                    .remove("account_expire").putBoolean("auto_login", false)
            } else {
                edit.putString("server", fallback.server)
                    .putString("auto_server", fallback.server)
                    .putString("server_display_name", fallback.displayName)
                    .putString("account_expire", fallback.expiration)
                    .putBoolean("auto_login", true)
            }
        } else {
            // Without a switch, only the current server's display name and expiration are
            // refreshed, and only when it is still enabled.
            val current = afterByServer[currentServer]
            if (current != null && isEnabledStatus(current.status)) {
                edit.putString("server_display_name", current.displayName)
                    .putString("account_expire", current.expiration)
            }
        }

        edit.commit()
        // Uses the record from before the change, so cache keys built from the old URL and user
        // are the ones removed; newly added servers have nothing to drop.
        changedServers.forEach { invalidateRuntimeCaches(beforeByServer[it]) }
        // Pending loads are reset when the active server moves or its own record changed.
        if (plan.activeServerChanged || changedServers.contains(currentServer)) {
            ContentDiskCache.invalidatePendingLoads()
            ContentPreloadManager.resetTransientStateForServerSwitch()
        }
        return ReconcileResult(changedServers, removedServers, plan.activeServerChanged)
    }

    /**
     * Changes only the status in the JSON index; the flat keys and the active-server keys stay as
     * they are.
     */
    @Synchronized
    fun markTemporarilyUnavailable(
        context: Context,
        serverName: String,
        user: String,
        password: String
    ) {
        val server = ServerRegistry.normalizeServerName(serverName)
        val indexed = readAll(context).associateBy { it.server }.toMutableMap()
        // Does nothing for a server with no index entry.
        val current = indexed[server] ?: return
        // Não rebaixe a conta se a credencial que falhou já não é a credencial atual.
        if (current.user != user.trim() || current.password != password) return
        indexed[server] = current.copy(
            status = "Temporariamente indisponivel",
            lastTestAt = System.currentTimeMillis()
        )
        // apply writes asynchronously, unlike the commit used by the other writers.
        context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACCESS_INDEX, accessRecordsToJson(indexed.values).toString())
            .apply()
    }

    /**
     * Chooses which pair to use when the panel reports credentials for a server. Example: after a
     * local change from (u, X) to (u, Y), expected = fp(u, Y) and previous = fp(u, X); the panel
     * sending (u, X) returns the stored (u, Y), while sending (u, Y) clears the protection.
     */
    fun resolveRemote(
        context: Context,
        serverName: String,
        remoteUser: String,
        remotePassword: String
    ): Credentials {
        val server = ServerRegistry.normalizeServerName(serverName)
        val incoming = Credentials(remoteUser, remotePassword)
        val prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        val expected = prefs.getString(expectedKey(server), "").orEmpty()
        // No pending local change, so the panel value is used as is.
        if (expected.isBlank()) return incoming

        val incomingFingerprint = fingerprint(remoteUser, remotePassword)
        // The panel now reports the new pair, so the protection has served its purpose.
        if (incomingFingerprint == expected) {
            clearProtection(context, server)
            return incoming
        }

        val present = prefs.getString(previousKey(server), "").orEmpty()
        // The panel still reports the replaced pair, so the locally stored pair from the flat keys
        // wins.
        if (present.isNotBlank() && incomingFingerprint == present) {
            return read(context, server)
        }

        // Credencial remota desconhecida: descarta a protecao e aceita o valor do painel.
        clearProtection(context, server)
        return incoming
    }

    /**
     * Removes all three state keys for the server, using an asynchronous apply.
     */
    fun clearProtection(context: Context, serverName: String) {
        val server = ServerRegistry.normalizeServerName(serverName)
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
            .remove(expectedKey(server))
            .remove(previousKey(server))
            .remove(changedAtKey(server))
            .apply()
    }

    /**
     * State keys carry the hashCode of the normalized name, not the name itself.
     */
    private fun expectedKey(server: String) = "expected_${server.hashCode()}"
    private fun previousKey(server: String) = "previous_${server.hashCode()}"
    private fun changedAtKey(server: String) = "changed_at_${server.hashCode()}"

    private fun accessRecordsToJson(records: Collection<AccessRecord>): JSONArray {
        val array = JSONArray()
        // Sorting by server gives the same JSON text for the same set of records.
        records.sortedBy { it.server }.forEach { record ->
            array.put(JSONObject()
                .put("server", record.server)
                .put("user", record.user)
                .put("password", record.password)
                .put("serverUrl", record.serverUrl)
                .put("expiration", record.expiration)
                .put("displayName", record.displayName)
                .put("status", record.status)
                .put("lastTestAt", record.lastTestAt)
                .put("source", record.source)
                .put("updatedAt", record.updatedAt)
                .put("lastSyncAt", record.lastSyncAt))
        }
        return array
    }

    private fun String.normalizeServer(): String {
        return ServerRegistry.normalizeServerName(this)
    }

    /**
     * Removes cached entries from the live, movie and series preload stores whose keys start with
     * this prefix.
     */
    private fun invalidateRuntimeCaches(record: AccessRecord?) {
        if (record == null) return
        // Remove as entradas de cache cujo prefixo combina servidor, URL do painel e usuario.
        val prefix = "${record.server}|${record.serverUrl}|${record.user}"
        // filter copies the matching keys into a list first, so removing them does not change the
        // key set while it is being iterated.
        LivePreloadStore.cache.keys.filter { it.startsWith(prefix) }
            .forEach(LivePreloadStore.cache::remove)
        MoviePreloadStore.cache.keys.filter { it.startsWith(prefix) }
            .forEach(MoviePreloadStore.cache::remove)
        // Only the movie store has in-flight loading keys to clear.
        MoviePreloadStore.loadingKeys.removeAll { it.startsWith(prefix) }
        SeriesPreloadStore.cache.keys.filter { it.startsWith(prefix) }
            .forEach(SeriesPreloadStore.cache::remove)
    }

    /**
     * lastTestAt, source, updatedAt and lastSyncAt are ignored, so a sync that only refreshes
     * timestamps reports no change; status is compared without regard to case.
     */
    private fun equivalent(first: AccessRecord?, second: AccessRecord?): Boolean {
        if (first == null || second == null) return first == second
        return first.server == second.server &&
            first.user == second.user &&
            first.password == second.password &&
            first.serverUrl == second.serverUrl &&
            first.expiration == second.expiration &&
            first.displayName == second.displayName &&
            first.status.equals(second.status, ignoreCase = true)
    }

    /**
     * The NUL separator keeps ("ab", "c") and ("a", "bc") distinct; the result is 64 lowercase hex
     * characters of the UTF-8 bytes.
     */
    private fun fingerprint(user: String, password: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest("$user\u0000$password".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
