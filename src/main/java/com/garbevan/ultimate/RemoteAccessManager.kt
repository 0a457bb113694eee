/*
 * Synchronises this device with a remote panel. It posts device and seller identity, then applies
 * the JSON reply to SharedPreferences, mainly the garbevan_login, garbevan_panel and
 * garbevan_settings files. checkStatusAndApply drives the flow: a failed or unparsable reply falls
 * back to whether a cached login exists, and a revoke wipes local access. Any other reply is
 * applied under CredentialSyncCoordinator's lock through applyConfig. applyConfig first captures
 * the active account, then stores hot mode, parental PIN, compatibility and the login list, and
 * only afterwards decides whether to switch the active account. saveSyncMetadata records the
 * accepted config version, which feeds the version the next request asks for.
 */
package com.garbevan.ultimate

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields; every piece of state it reads or writes lives in SharedPreferences or
 * in the stores it calls.
 */
object RemoteAccessManager {
    /**
     * SharedPreferences file for panel-side state such as the config version, sync timestamps, hot
     * mode, compatibility and visible servers, kept apart from the garbevan_login account keys.
     */
    private const val PANEL_PREFS = "garbevan_panel"
    private const val KEY_CONFIG_VERSION = "remote_config_version"
    private const val KEY_CONFIG_UPDATED_AT = "remote_config_updated_at"
    private const val KEY_LAST_SYNC_AT = "remote_config_last_sync_at"
    /**
     * Five minutes (5 × 60,000 ms = 300,000 ms), the default freshness window for syncIfStale.
     */
    private const val DEFAULT_STALE_MS = 5 * 60_000L
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Outcome handed to callbacks. applied reports whether usable access ended up in place, or,
     * when applyAccess is false, that none was required. revoked means the panel removed or
     * disabled access. reachable is false when no parseable reply arrived.
     */
    data class AccessCheckResult(
        val applied: Boolean,
        val revoked: Boolean,
        val reachable: Boolean,
        val message: String
    )

    /**
     * Runs the same sync as checkStatusAndApply with syncReason "direct" and reduces the result to
     * its applied flag and message, dropping revoked and reachable.
     */
    fun checkAndApply(
        context: Context,
        applyAccess: Boolean = true,
        trialRequest: Boolean = false,
        onResult: (Boolean, String) -> Unit
    ) {
        checkStatusAndApply(context, applyAccess, trialRequest, "direct") { onResult(it.applied, it.message) }
    }

    /**
     * Asynchronous: it returns at once, and onResult is invoked later on OkHttp's callback thread,
     * not the caller's, so callers that touch UI must switch threads themselves.
     */
    fun checkStatusAndApply(
        context: Context,
        applyAccess: Boolean = true,
        trialRequest: Boolean = false,
        syncReason: String = "direct",
        onResult: (AccessCheckResult) -> Unit
    ) {
        val device = DeviceIdentity.getOrCreate(context)
        // The version sent depends on the stored version and on whether credentials are still
        // waiting to be reported; the reply is later checked against the stored version again.
        val configVersion = PanelSyncPolicy.requestedConfigVersion(
            localConfigVersion = localConfigVersion(context),
            hasPendingCredentials = PanelDeviceReporter.pendingServerNames(context).isNotEmpty()
        )
        // Several fields are sent under both camelCase and snake_case names with the same values.
        // syncReason is cut to 32 characters, and the model string is trimmed so an empty
        // manufacturer leaves no leading space: "" and "X" give "X".
        val json = SellerIdentityManager.addTo(JSONObject(), context, device)
            .put("trialRequest", trialRequest)
            .put("configVersion", configVersion)
            .put("syncReason", syncReason.take(32))
            .put("model", "${device.manufacturer} ${device.model}".trim())
            .put("device_model", device.model)
            .put("manufacturer", device.manufacturer)
            .put("android", device.androidVersion)
            .put("android_version", device.androidVersion)
            .put("appVersion", device.appVersion)
            .put("app_version", device.appVersion)
            .put("platform", devicePlatform(device))

        // The millisecond timestamp in the query makes every request URL distinct, and both
        // no-cache headers ask caches not to serve a stored reply.
        val request = Request.Builder()
            .url("https://panel.example/panel?action=device_config&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // With no network reply nothing is revoked; applied becomes true only if the
                // offline-cache policy allows it and a login with user and password is already
                // stored.
                val cached = PanelSyncPolicy.shouldRetainOfflineCache(
                    panelReachable = false,
                    accessRevoked = false
                ) && hasUsableCachedAccess(context)
                onResult(
                    AccessCheckResult(
                        applied = cached,
                        revoked = false,
                        reachable = false,
                        message = if (cached) "Sem resposta do painel; usando cache local"
                        else "Sem resposta do painel"
                    )
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // Reading inside use closes the response. An IOException while reading the body is
                // handed to onFailure, so the caller gets the same offline result as a failed
                // connection.
                val text = try {
                    response.use { it.body?.string().orEmpty() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                // An empty or non-JSON body, such as an HTML error page, is treated like no reply:
                // reachable is false and only the cached login decides applied.
                val panel = runCatching { JSONObject(text) }.getOrNull()
                if (panel == null) {
                    val cached = PanelSyncPolicy.shouldRetainOfflineCache(
                        panelReachable = false,
                        accessRevoked = false
                    ) && hasUsableCachedAccess(context)
                    onResult(AccessCheckResult(cached, false, false, "Resposta invalida do painel"))
                    return
                }
                // Revocation is handled before taking the credential lock and before any version
                // check. Any reply saying revoked or deviceDeleted wipes all local accounts,
                // caches and the stored version.
                if (panel.optBoolean("revoked", false) || panel.optBoolean("deviceDeleted", false)) {
                    clearRevokedAccess(context)
                    onResult(
                        AccessCheckResult(
                            applied = false,
                            revoked = true,
                            reachable = true,
                            message = panel.optString("message", "Aparelho removido no painel")
                        )
                    )
                    return
                }

                // The remaining steps run inside CredentialSyncCoordinator.withLock, and the
                // block's last expression becomes result; onResult is called after the block
                // returns.
                val result = CredentialSyncCoordinator.withLock {
                    val accessesAuthoritative =
                        panel.optBoolean("remoteAuthoritative", false) ||
                            panel.optBoolean("accessesAuthoritative", false)
                    // A reply without configVersion reads as 0.
                    val remoteVersion = panel.optLong("configVersion", 0L)
                    // Only an authoritative reply is subject to this version check. When the
                    // policy rejects its version against the stored one, nothing is written and
                    // the reply is ignored.
                    if (
                        accessesAuthoritative &&
                        !PanelSyncPolicy.shouldApplyRemoteVersion(localConfigVersion(context), remoteVersion)
                    ) {
                        // applied stays true when the caller did not ask for access; otherwise it
                        // reflects whether a cached login exists.
                        val keepCache = !applyAccess || hasUsableCachedAccess(context)
                        return@withLock AccessCheckResult(keepCache, false, true, "Resposta remota anterior ignorada")
                    }

                    // The seller identity is stored for every reply that passes the version check,
                    // including disabled and not-modified ones.
                    saveRecoveredSeller(context, panel)
                    // A disabled device still receives its settings, but never a new active
                    // account, and errors from that step are ignored. The remote snapshot and
                    // visible servers are then emptied, while the garbevan_login keys stay.
                    // Metadata is saved so the version advances.
                    if (panel.optBoolean("accessDisabled", false)) {
                        runCatching { applyConfig(context, panel, applyAccess = false) }
                        clearAdministrativeAccess(context)
                        saveSyncMetadata(context, panel)
                        return@withLock AccessCheckResult(
                            applied = false,
                            revoked = true,
                            reachable = true,
                            message = panel.optString("message", "Acesso desativado no painel")
                        )
                    }

                    // notModified skips applyConfig entirely. Only the last-sync time and any
                    // accepted version fields are written, so syncIfStale will not call again
                    // within its window.
                    if (panel.optBoolean("notModified", false)) {
                        saveSyncMetadata(context, panel)
                        Log.i(
                            "GarbevanSync",
                            "sync concluido sem mudancas reason=$syncReason version=${localConfigVersion(context)}"
                        )
                        return@withLock AccessCheckResult(
                            applied = !applyAccess || hasUsableCachedAccess(context),
                            revoked = false,
                            reachable = true,
                            message = "Configuracao ja sincronizada"
                        )
                    }

                    // Any exception thrown while applying counts as not applied. Metadata is saved
                    // only on success, so after a failure the stored version and last-sync time
                    // stay as they were and the next sync asks again. Settings written before the
                    // failure remain.
                    val applied = runCatching { applyConfig(context, panel, applyAccess) }.getOrDefault(false)
                    if (applied) saveSyncMetadata(context, panel)
                    val message = panel.optString("message", "")
                    AccessCheckResult(
                        applied = applied,
                        revoked = false,
                        reachable = true,
                        message = when {
                            // A panel message is shown only when nothing was applied; success
                            // always uses this fixed text.
                            applied -> "Configuracao aplicada"
                            message.isBlank() -> "Nenhuma configuracao liberada para este aparelho"
                            else -> message
                        }
                    )
                }
                onResult(result)
            }
        })
    }

    /**
     * Throttles checkStatusAndApply. If the last recorded sync is younger than maxAgeMs, it
     * answers at once, on the caller's thread, with applied true and no network call. Example:
     * with the default 300,000 ms and a sync 120,000 ms ago, it returns "Configuracao recente". At
     * 300,000 ms or more, or with no stored time (0), it syncs with reason "resume". applyAccess
     * defaults to false here, unlike the other entry points.
     */
    fun syncIfStale(
        context: Context,
        maxAgeMs: Long = DEFAULT_STALE_MS,
        applyAccess: Boolean = false,
        onResult: (AccessCheckResult) -> Unit = {}
    ) {
        val last = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SYNC_AT, 0L)
        if (last > 0L && System.currentTimeMillis() - last < maxAgeMs) {
            onResult(AccessCheckResult(true, false, true, "Configuracao recente"))
            return
        }
        checkStatusAndApply(context, applyAccess, syncReason = "resume", onResult = onResult)
    }

    /**
     * Stores one account straight into garbevan_login without contacting the panel and makes it
     * the active auto-login account. Returns false with nothing written when the normalized
     * server, normalized URL, user or password is blank. The raw serverName, not the normalized
     * one, is kept as the display name. access_type becomes "sos" only for the EMERGENCIA server
     * in any letter case and is emptied otherwise.
     */
    fun applyDirectAccess(
        context: Context,
        serverName: String,
        url: String,
        user: String,
        pass: String
    ): Boolean {
        val normalizedServer = ServerRegistry.normalizeServerName(serverName)
        val normalizedUrl = PanelConfigManager.normalizeUrl(url)
        if (normalizedServer.isBlank() || normalizedUrl.isBlank() || user.isBlank() || pass.isBlank()) return false
        // The server is allowed and its protection cleared before the account keys are written.
        ServerRegistry.markServerAllowed(context, normalizedServer)
        ServerCredentialStore.clearProtection(context, normalizedServer)
        // Per-server keys use the normalized name as prefix, so server EMERGENCIA stores
        // EMERGENCIA_user, EMERGENCIA_pass and so on.
        context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).edit()
            .putString("server", normalizedServer)
            .putString("auto_server", normalizedServer)
            .putString("${normalizedServer}_user", user)
            .putString("${normalizedServer}_pass", pass)
            .putString("${normalizedServer}_url", normalizedUrl)
            .putString("${normalizedServer}_display_name", serverName)
            .putString("server_display_name", serverName)
            .putString("access_type", if (normalizedServer.equals("EMERGENCIA", ignoreCase = true)) "sos" else "")
            .putBoolean("auto_login", true)
            .apply()
        // apply() updates the in-memory preferences at once, so the report already sees the new
        // account even though the disk write is still queued.
        PanelDeviceReporter.sendCurrentAccessIfReady(context)
        return true
    }

    /**
     * Asks the panel for an emergency configuration, sending only seller and device identity.
     * Unlike checkStatusAndApply, it makes no revocation or version check, does not wrap the apply
     * in the outer credential lock and saves no sync metadata. onResult gets whether applyConfig
     * succeeded, plus a message.
     */
    fun checkEmergencyAndApply(context: Context, onResult: (Boolean, String) -> Unit) {
        val device = DeviceIdentity.getOrCreate(context)
        val json = SellerIdentityManager.addTo(JSONObject(), context, device)
        val request = Request.Builder()
            .url("https://panel.example/panel?action=emergency_config&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(false, "Emergencia indisponivel no momento")
            }

            override fun onResponse(call: Call, response: Response) {
                val text = try {
                    response.use { it.body?.string().orEmpty() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                // The access object is rewritten to the EMERGENCIA server with type sos before
                // applying. preferredAccess may still pick a matching enabled login entry over it.
                // A non-JSON body or any exception gives false.
                val applied = runCatching {
                    val panel = JSONObject(text)
                    val access = panel.optJSONObject("access")
                    if (access != null) {
                        access.put("type", "sos")
                        access.put("server", "EMERGENCIA")
                        access.put("displayServer", "EMERGENCIA")
                    }
                    applyConfig(context, panel, applyAccess = true)
                }.getOrDefault(false)
                // The body is parsed again for the message: a panel message wins, and the default
                // text depends on applied.
                val message = runCatching {
                    JSONObject(text).optString(
                        "message",
                        if (applied) "Emergencia aplicada" else "Emergencia indisponivel no momento"
                    )
                }.getOrDefault("Emergencia indisponivel no momento")
                onResult(applied, message)
            }
        })
    }

    /**
     * Takes the first array found among five locations, top-level keys before nested ones; when
     * none exists it returns without touching the registry. Entries are trimmed, blanks are
     * skipped and names are normalized before being handed to mergeDeviceVisibleServers.
     */
    private fun saveDeviceVisibleServers(context: Context, root: JSONObject) {
        val arr = root.optJSONArray("visibleServers")
            ?: root.optJSONArray("loginServers")
            ?: root.optJSONArray("serversVisible")
            ?: root.optJSONObject("device")?.optJSONArray("visibleServers")
            ?: root.optJSONObject("client")?.optJSONArray("visibleServers")
            ?: return
        val servers = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val server = arr.optString(i, "").trim()
            if (server.isBlank()) continue
            servers.add(ServerRegistry.normalizeServerName(server))
        }
        ServerRegistry.mergeDeviceVisibleServers(context, servers)
    }

    /**
     * Applies one panel reply and returns whether an active account is usable; it returns false
     * unless ok is true. Settings are written before the account decision, so a false return can
     * still leave new settings and login records stored. applyAccess lets the call switch the
     * active account. Without it, a switch happens only when the current account's credentials or
     * expiry changed, or the active server dropped out of the authorized list, and the
     * resolved-access policy must agree in every case.
     */
    internal fun applyConfig(
        context: Context,
        root: JSONObject,
        applyAccess: Boolean = true
    ): Boolean {
        if (!root.optBoolean("ok", false)) return false
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // The pre-sync account is captured before saveClientLogins runs, because later comparisons
        // need the values as they were; auto_server is preferred, with server as the fallback.
        val activeServerBeforeSync = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        val activeUserBeforeSync = prefs.getString("${activeServerBeforeSync}_user", "").orEmpty()
        val activePassBeforeSync = prefs.getString("${activeServerBeforeSync}_pass", "").orEmpty()
        val activeUrlBeforeSync = PanelConfigManager.normalizeUrl(
            prefs.getString("${activeServerBeforeSync}_url", "").orEmpty()
        )
        val activeExpireBeforeSync = prefs.getString("${activeServerBeforeSync}_expire", "").orEmpty()
        // These three steps write settings independently of the account decision below.
        saveHotMode(context, root)
        saveParentalPin(context, root)
        saveCompatibility(context, root)
        val remoteAccesses = saveClientLogins(
            context, root,
            activeServerBeforeSync, activeUserBeforeSync, activePassBeforeSync, activeUrlBeforeSync
        )
        // null means the reply carried no login list and was not authoritative, so visible servers
        // are merged from the reply. Otherwise they are replaced by the enabled servers that
        // saveClientLogins returned.
        if (remoteAccesses == null) {
            saveDeviceVisibleServers(context, root)
        } else {
            ServerRegistry.replaceDeviceVisibleServers(context, remoteAccesses, authoritative = true)
        }

        // With no access object, the result is success when the caller did not require access and
        // failure when it did.
        val access = preferredAccess(context, root) ?: return !applyAccess
        val server = ServerRegistry.normalizeServerName(access.optString("server"))
        val user = access.optString("user").trim()
        val pass = access.optString("pass").trim()
        val baseUrl = PanelConfigManager.normalizeUrl(access.optString("url"))
        val displayServer = access.optString("displayServer", server).trim().ifBlank { server }
        val expire = access.optString("expire", access.optString("expiration", "")).trim()
        // Comparisons with the previous account count only when the server is unchanged; on a
        // different server the current values are empty.
        val sameExistingAccount = activeServerBeforeSync == server
        val currentUser = if (sameExistingAccount) activeUserBeforeSync else ""
        val currentPass = if (sameExistingAccount) activePassBeforeSync else ""
        val currentUrl = if (sameExistingAccount) activeUrlBeforeSync else ""
        val credentialsUnchanged = sameExistingAccount && currentUser == user && currentPass == pass
        // Example: same server, user and password, with a blank expire in the reply, keeps the
        // stored expiry. If the password differs, a blank expire stays blank.
        val effectiveExpire = expire.ifBlank {
            if (credentialsUnchanged) activeExpireBeforeSync else ""
        }
        // True on the same server whenever user, password or expiry differs, not only the expiry.
        val expirationChanged = sameExistingAccount &&
            (currentUser != user || currentPass != pass || activeExpireBeforeSync != effectiveExpire)
        // True when there was an active server, the reply carried a login list, and none of its
        // enabled servers matches that server. Example: active A with authorized [B, C] gives
        // true, and an empty authoritative list also gives true.
        val changesActiveServer = activeServerBeforeSync.isNotBlank() &&
            remoteAccesses != null &&
            remoteAccesses.none { ServerRegistry.normalizeServerName(it) == activeServerBeforeSync }
        val allowActiveAccessChange = applyAccess || expirationChanged || changesActiveServer
        val currentAccessType = prefs.getString("access_type", "").orEmpty()
        val incomingAccessType = access.optString("type", "")
        // Even when a change is allowed, the policy also weighs the current and incoming access
        // types. When it refuses, the account stays as it is and true is returned, since the
        // settings above were already stored.
        if (!PanelSyncPolicy.shouldApplyResolvedAccess(
                allowActiveAccessChange,
                currentAccessType,
                incomingAccessType
            )
        ) {
            return true
        }
        // Credentials still waiting to be reported for this server take precedence over the
        // panel's user, password and expiry, so an unacknowledged local change is not overwritten.
        val pendingFallback = PanelDeviceReporter.pendingCredentialsFor(context, server)
        val resolvedUser = pendingFallback?.user ?: user
        val resolvedPass = pendingFallback?.pass ?: pass
        val resolvedExpire = pendingFallback?.expire?.ifBlank { effectiveExpire } ?: effectiveExpire
        // The stored URL is kept only when the same credentials are still in use and a URL exists;
        // otherwise the panel URL is used.
        val trustedUrl = if (credentialsUnchanged && currentUrl.isNotBlank()) currentUrl else baseUrl

        // Missing any of these four values ends with false and leaves the active account as it
        // was.
        if (server.isBlank() || resolvedUser.isBlank() || resolvedPass.isBlank() || trustedUrl.isBlank()) return false

        ServerRegistry.markServerAllowed(context, server)

        val rawAccessType = access.optString("type", "")
        val finalAccessType = rawAccessType.trim()

        // Sem expiresAt do painel, apenas acessos de teste com duracao (em horas) recebem expiracao calculada;
        // os demais ficam em 0.
        val durationHours = access.optInt("duration", 0)
        var finalTrialExpiry = access.optLong("expiresAt", 0L)
        
        if (finalTrialExpiry <= 0L) {
            // Example: a trial with duration 24 and no expiresAt gets now + 24 × 3,600,000 =
            // 86,400,000 ms. The 60L makes the product a Long, so large durations do not overflow
            // Int.
            finalTrialExpiry = if (finalAccessType.equals("trial", ignoreCase = true) && durationHours > 0) {
                System.currentTimeMillis() + (durationHours * 60L * 60L * 1000L)
            } else {
                0L
            }
        }
        // The notice key pairs user and expiry, so a new trial period for the same user yields a
        // new key and shows the notice again.
        val noticeKey = "$resolvedUser|$finalTrialExpiry"
        // All account keys go into one editor and are written by the final apply(); reads from
        // prefs inside the chain still see the values from before this write.
        prefs.edit()
            .putString("server", server)
            .putString("auto_server", server)
            .putString("${server}_user", resolvedUser)
            .putString("${server}_pass", resolvedPass)
            .putString("${server}_url", trustedUrl)
            .putString("${server}_display_name", displayServer)
            .putString("server_display_name", displayServer)
            .putString("${server}_expire", resolvedExpire)
            .putString("account_expire", resolvedExpire)
            .putString("access_type", finalAccessType)
            .putLong("trial_expires_at", finalTrialExpiry)
            .putBoolean("auto_login", true)
            .also { editor ->
                if (!finalAccessType.equals("trial", ignoreCase = true)) {
                    // A non-trial account always clears the provider expiration.
                    TrialRenewalManager.clearProviderExpiration(editor)
                } else {
                    // A trial counts as the same one only if the stored type was already trial on
                    // the same server with the same resolved user and password. Any other trial
                    // starts with the provider expiration cleared.
                    val sameTrial = prefs.getString("access_type", "").orEmpty()
                        .equals("trial", ignoreCase = true) &&
                        activeServerBeforeSync == server &&
                        currentUser == resolvedUser &&
                        currentPass == resolvedPass
                    if (!sameTrial) TrialRenewalManager.clearProviderExpiration(editor)
                }
            }
            .apply {
                // These apply blocks are Kotlin scope functions that return the same editor; only
                // the argument-less apply() after them writes.
                if (finalAccessType.equals("trial", ignoreCase = true)) {
                    apply {
                        // Conta de trial: marca aviso local para a Home enquanto a chave nao foi confirmada.
                        val acknowledged = prefs.getString("trial_home_notice_ack_key", "")
                        // When this key was already acknowledged nothing is set, and an existing
                        // pending flag is left untouched.
                        if (acknowledged != noticeKey) {
                            putBoolean("trial_home_notice_pending", true)
                                .putString("trial_home_notice_user", resolvedUser)
                                .putString("trial_home_notice_server", displayServer)
                                .putString("trial_home_notice_key", noticeKey)
                        }
                    }
                }
            }
            .apply()
        // Logged only after the account keys were written; the version shown is the reply's, which
        // saveSyncMetadata may decline to store.
        Log.i(
            "GarbevanSync",
            "acesso ativo aplicado server=$server version=${root.optLong("configVersion", 0L)}"
        )
        return true
    }

    /**
     * Picks the access to activate: the first login entry whose normalized server equals the
     * current auto_server and whose status is enabled, with a missing status counting as "Ativo".
     * Failing that, it uses the top-level access object, and it returns null whenever that object
     * is missing, even if logins exist. The chosen entry is copied by reparsing its text, so
     * adding type leaves the reply unchanged. A missing type comes from the fallback, or "client"
     * when that is blank.
     */
    private fun preferredAccess(context: Context, root: JSONObject): JSONObject? {
        val fallback = root.optJSONObject("access") ?: return null
        val activeServer = ServerRegistry.normalizeServerName(
            context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
                .getString("auto_server", "")
                .orEmpty()
        )
        // With no active server, the login list is not consulted.
        if (activeServer.isBlank()) return fallback

        val logins = root.optJSONArray("logins") ?: root.optJSONArray("clientLogins") ?: return fallback
        for (i in 0 until logins.length()) {
            val item = logins.optJSONObject(i) ?: continue
            if (ServerRegistry.normalizeServerName(item.optString("server")) != activeServer) continue
            val status = item.optString("status", "Ativo")
            // Disabled entries are skipped, so a disabled login for the active server lets the
            // top-level access be used instead.
            if (!ServerCredentialStore.isEnabledStatus(status)) continue
            return JSONObject(item.toString()).apply {
                if (!has("type")) put("type", fallback.optString("type", "client").ifBlank { "client" })
            }
        }
        return fallback
    }

    /**
     * Wipes every stored account: each garbevan_login key ending in one of the five suffixes,
     * whatever server it belongs to, plus the fixed active-account and trial-notice keys. It then
     * drops visible servers, the authoritative flag and all sync metadata, so localConfigVersion
     * returns 0 and the next syncIfStale contacts the panel. Finally it empties the three
     * in-memory content caches and the disk cache.
     */
    internal fun clearRevokedAccess(context: Context) {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Keys come from a snapshot of prefs.all, and every removal goes into one editor written
        // by apply() below.
        prefs.all.keys.forEach { key ->
            if (
                key.endsWith("_user") ||
                key.endsWith("_pass") ||
                key.endsWith("_url") ||
                key.endsWith("_expire") ||
                key.endsWith("_display_name")
            ) editor.remove(key)
        }
        listOf(
            "server",
            "auto_server",
            "server_display_name",
            "access_type",
            "auto_login",
            "trial_expires_at",
            "account_expire",
            "trial_home_notice_pending",
            "trial_home_notice_user",
            "trial_home_notice_server",
            "trial_home_notice_key"
        ).forEach { editor.remove(it) }
        TrialRenewalManager.clearProviderExpiration(editor)
        editor.apply()
        context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE).edit()
            .remove("device_visible_servers_json")
            .remove("remote_accesses_authoritative")
            .remove(KEY_CONFIG_VERSION)
            .remove(KEY_CONFIG_UPDATED_AT)
            .remove(KEY_LAST_SYNC_AT)
            .apply()
        LivePreloadStore.cache.clear()
        MoviePreloadStore.cache.clear()
        SeriesPreloadStore.cache.clear()
        ContentDiskCache.clearAll(context)
    }

    /**
     * Keeps only the digits of the code, so "12-34" becomes "1234". When the result is not a valid
     * code, nothing is saved and the stored seller stays as it was.
     */
    internal fun saveRecoveredSeller(context: Context, root: JSONObject) {
        val seller = root.optJSONObject("seller") ?: return
        val code = seller.optString("code", "").filter(Char::isDigit)
        if (!SellerIdentityManager.isValidCode(code)) return
        SellerIdentityManager.save(
            context = context,
            sellerCode = code,
            sellerName = seller.optString("name", ""),
            role = seller.optString("role", "")
        )
    }

    /**
     * Top-level hotMode wins over access.hotMode, and a blank mode returns before writing
     * anything, including the authoritative flag. "Oculto" in any case sets hot_hidden_local and
     * leaves hot_last_visible_mode unchanged, so that key keeps the last non-Oculto mode.
     */
    private fun saveHotMode(context: Context, root: JSONObject) {
        val access = root.optJSONObject("access")
        val mode = root.optString(
            "hotMode",
            access?.optString("hotMode", "") ?: ""
        ).trim()
        if (mode.isBlank()) return
        val hiddenRemoteAuthoritative = root.optBoolean("remoteAuthoritative", false) ||
            root.optBoolean("accessesAuthoritative", false)
        val editor = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE).edit()
            .putString("hot_mode", mode)
            .putBoolean("hot_hidden_local", mode.equals("Oculto", ignoreCase = true))
        if (!mode.equals("Oculto", ignoreCase = true)) {
            editor.putString("hot_last_visible_mode", mode)
        }
        editor.putBoolean("remote_hot_authoritative", hiddenRemoteAuthoritative).apply()
    }

    /**
     * The override flag is stored only when the reply contains the key. A non-blank PIN, read from
     * parentalPin, then parental_pin, then hotPin, is copied into garbevan_settings. With a blank
     * PIN, the stored remote PIN is restored only when the reply explicitly sets the override to
     * false; when the flag is missing or true, nothing changes.
     */
    private fun saveParentalPin(context: Context, root: JSONObject) {
        val panelPrefs = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE)
        val hasOverrideFlag = root.has("parentalPinOverride")
        val hasOverride = root.optBoolean("parentalPinOverride", false)
        if (hasOverrideFlag) {
            panelPrefs.edit()
                .putBoolean("client_parental_pin_override", hasOverride)
                .apply()
        }

        val pin = root.optString(
            "parentalPin",
            root.optString("parental_pin", root.optString("hotPin", ""))
        ).trim()
        if (pin.isBlank()) {
            if (!hasOverrideFlag || hasOverride) return
            // A missing or blank stored remote PIN falls back to the built-in default.
            val remote = panelPrefs.getString("parental_pin_remote", "0000").orEmpty().ifBlank { "0000" }
            context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).edit()
                .putString("parental_pin", remote)
                .apply()
            return
        }
        context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).edit()
            .putString("parental_pin", pin)
            .apply()
    }

    /**
     * Without a compatibility object, looked up at three locations, nothing is written. Otherwise
     * the VPN policy is always saved. It comes from the reply only when vpnMode is non-blank and
     * does not contain "padrao"; otherwise the global mode and minutes stored in panel prefs are
     * used.
     */
    private fun saveCompatibility(context: Context, root: JSONObject) {
        val compat = root.optJSONObject("compatibility")
            ?: root.optJSONObject("clientCompatibility")
            ?: root.optJSONObject("access")?.optJSONObject("compatibility")
        val panelPrefs = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE)
        if (compat == null) return
        val rawVpnMode = compat.optString("vpnMode", "").trim()
        val remoteVpnOverride = rawVpnMode.isNotBlank() && !rawVpnMode.contains("padrao", ignoreCase = true)
        val vpnMode = if (remoteVpnOverride) {
            rawVpnMode
        } else {
            panelPrefs.getString("vpn_global_mode", "Automatica").orEmpty()
        }
        val vpnDisconnectMinutes = if (remoteVpnOverride) {
            compat.optInt("vpnDisconnectMinutes", 10)
        } else {
            panelPrefs.getInt("vpn_global_disconnect_minutes", 10)
        }
        VpnAutoManager.savePolicy(context, vpnMode, vpnDisconnectMinutes)

        val compatEnabled = compat.optBoolean("enabled", false)
        val rawStreamFormat = compat.optString("streamFormat", "").trim()
        if (compatEnabled && rawStreamFormat.isNotBlank()) {
            // HLS or M3U8 is tested before TS or MPEG, ignoring case, so "M3U8/HLS" gives hls,
            // "MPEG-TS" gives mpeg, and anything else gives auto.
            val normalized = when {
                rawStreamFormat.contains("HLS", true) || rawStreamFormat.contains("M3U8", true) -> "hls"
                rawStreamFormat.contains("TS", true) || rawStreamFormat.contains("MPEG", true) -> "mpeg"
                else -> "auto"
            }
            context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).edit()
                .putString("stream_format", normalized)
                .apply()
        }
        // Both override flags are rewritten on every call that has a compatibility object, so a
        // reply that turns compatibility off clears the client override.
        val editor = panelPrefs.edit()
            .putBoolean("client_compat_override", compatEnabled)
            .putBoolean("client_vpn_override", remoteVpnOverride)
        if (compatEnabled) {
            // Remote values with defaults; failover seconds is clamped to 4..20, so 30 becomes 20
            // and 2 becomes 4.
            editor
                .putString("compat_mode", compat.optString("mode", "Bloqueio forte").ifBlank { "Bloqueio forte" })
                .putString("compat_stream_format", compat.optString("streamFormat", "M3U8/HLS").ifBlank { "M3U8/HLS" })
                .putString("compat_user_agent", compat.optString("userAgent", "").trim())
                .putInt("compat_failover_seconds", compat.optInt("failoverSeconds", 6).coerceIn(4, 20))
        } else {
            // With compatibility disabled, the global settings stored in panel prefs are copied
            // in.
            editor
                .putString("compat_mode", panelPrefs.getString("compat_global_mode", "Desativado").orEmpty())
                .putString("compat_stream_format", panelPrefs.getString("compat_global_stream_format", "Auto").orEmpty())
                .putString("compat_user_agent", panelPrefs.getString("compat_global_user_agent", "").orEmpty())
                .putInt("compat_failover_seconds", panelPrefs.getInt("compat_global_failover_seconds", 0))
        }
        // The raw format text replaces the value written just above, so compat_stream_format holds
        // the panel's text while stream_format holds the normalized value.
        if (compatEnabled && rawStreamFormat.isNotBlank()) {
            editor.putString("compat_stream_format", rawStreamFormat)
        }
        editor.apply()
        // With compatibility off, stream_format follows the global mode: auto when the mode is not
        // enabled, otherwise the global format normalized by the same rules.
        if (!compatEnabled) {
            val mode = panelPrefs.getString("compat_global_mode", "Desativado").orEmpty()
            val stream = panelPrefs.getString("compat_global_stream_format", "Auto").orEmpty()
            context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).edit()
                .putString(
                    "stream_format",
                    if (!GarbevanStreamCompat.isModeEnabled(mode)) {
                        "auto"
                    } else when {
                        stream.contains("HLS", true) || stream.contains("M3U8", true) -> "hls"
                        stream.contains("TS", true) || stream.contains("MPEG", true) -> "mpeg"
                        else -> "auto"
                    }
                )
                .apply()
        }
    }

    /**
     * Turns the reply's login list into credential records and replaces the remote snapshot,
     * keeping servers with unreported local changes protected. Returns null when there is no list
     * and the reply is not authoritative. An authoritative reply without a list is treated as an
     * empty list, so every unprotected remote record can be removed. The return value is the
     * distinct enabled servers read back after the replacement, so protected servers that are
     * still stored are included.
     */
    private fun saveClientLogins(
        context: Context,
        root: JSONObject,
        activeServerBeforeSync: String,
        activeUserBeforeSync: String,
        activePassBeforeSync: String,
        activeUrlBeforeSync: String
    ): List<String>? {
        val logins = root.optJSONArray("logins")
            ?: root.optJSONArray("clientLogins")
            ?: if (root.optBoolean("accessesAuthoritative", false)) JSONArray() else return null
        return CredentialSyncCoordinator.withLock {
            val records = mutableListOf<ServerCredentialStore.AccessRecord>()
            // Existing records supply the expiry when the panel omits it and user and password
            // match.
            val currentById = ServerCredentialStore.readAll(context).associateBy { it.server }
            val pendingServers = PanelDeviceReporter.pendingServerNames(context)
            val revisions = root.optJSONObject("loginRevisions")
            // Each pending server's starting revision comes from loginRevisions under its
            // lowercased name, 0 when absent; matching entries below can only raise it, through
            // max.
            val pendingRevisionById = pendingServers.associateWith { server ->
                revisions?.optLong(server.lowercase(Locale.ROOT), 0L) ?: 0L
            }.toMutableMap()
            for (i in 0 until logins.length()) {
                val item = logins.optJSONObject(i) ?: continue
                val server = ServerRegistry.normalizeServerName(item.optString("server"))
                val user = item.optString("user").trim()
                val pass = item.optString("pass").trim()
                var url = PanelConfigManager.normalizeUrl(item.optString("url"))
                // Mesma conta ativa antes do sync: mantem a URL que o aparelho ja possui.
                if (
                    server == activeServerBeforeSync &&
                    user == activeUserBeforeSync &&
                    pass == activePassBeforeSync &&
                    activeUrlBeforeSync.isNotBlank()
                ) {
                    url = activeUrlBeforeSync
                }
                val displayServer = item.optString("displayServer", server).trim().ifBlank { server }
                val expire = item.optString("expire", item.optString("expiration", "")).trim().ifBlank {
                    currentById[server]?.takeIf { it.user == user && it.password == pass }?.expiration.orEmpty()
                }
                val status = item.optString("status", "Ativo").trim().ifBlank { "Ativo" }
                // The revision is taken even from entries that are skipped as incomplete below.
                if (server in pendingServers) {
                    pendingRevisionById[server] = max(
                        pendingRevisionById[server] ?: 0L,
                        item.optLong("revision", 0L)
                    )
                }
                // Entries missing a server, user, password or URL are dropped without error.
                if (server.isBlank() || user.isBlank() || pass.isBlank() || url.isBlank()) continue
                records.add(
                    ServerCredentialStore.AccessRecord(
                        server,
                        user,
                        pass,
                        url,
                        expire,
                        displayServer,
                        status,
                        0L,
                        item.optString("source", "panel").trim().ifBlank { "panel" },
                        item.optString("updatedAt", item.optString("lastSync", "")).trim(),
                        System.currentTimeMillis()
                    )
                )
            }
            // Every pending server is reconciled, including ones absent from the reply, which pass
            // an empty user and password.
            pendingServers.forEach { server ->
                val record = records.firstOrNull { it.server == server }
                PanelDeviceReporter.reconcilePendingCredential(
                    context = context,
                    server = server,
                    acknowledgedRevision = pendingRevisionById[server] ?: 0L,
                    remoteUser = record?.user.orEmpty(),
                    remotePass = record?.password.orEmpty()
                )
            }
            // Pending names are read again after reconciliation, so servers whose pending change
            // was just resolved are no longer protected from replacement.
            val protectedServers = PanelDeviceReporter.pendingServerNames(context)
            val snapshotResult = ServerCredentialStore.replaceRemoteSnapshot(
                context,
                records,
                protectedServers
            )
            val finalRecords = ServerCredentialStore.readAll(context)
            val authorizedServers = finalRecords
                .filter { ServerCredentialStore.isEnabledStatus(it.status) }
                .map { it.server }
                .distinct()
            Log.i(
                "GarbevanSync",
                "snapshot recebido count=${records.size} changed=${snapshotResult.changedServers.size} removed=${snapshotResult.removedServers.size}"
            )
            authorizedServers
        }
    }

    /**
     * Returns 0 when no version has been stored or after clearRevokedAccess removed it.
     */
    internal fun localConfigVersion(context: Context): Long =
        context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_CONFIG_VERSION, 0L)

    /**
     * Classifies by lowercased manufacturer and model; the first matching rule wins, and anything
     * unmatched is "Android".
     */
    private fun devicePlatform(device: DeviceInfo): String {
        val manufacturer = device.manufacturer.lowercase()
        val model = device.model.lowercase()
        return when {
            manufacturer.contains("amazon") || model.contains("fire tv") -> "Fire TV"
            manufacturer.contains("xiaomi") || model.contains("mibox") || model.contains("mi box") -> "Xiaomi TV"
            model.contains("mxq") -> "MXQ"
            else -> "Android"
        }
    }

    /**
     * Always stamps the last-sync time. configVersion and configUpdatedAt are stored only when
     * present in the reply and the version policy accepts the reply's version, with a missing
     * configVersion read as 0. The authoritative flag is only ever set here; clearRevokedAccess is
     * what removes it.
     */
    internal fun saveSyncMetadata(context: Context, root: JSONObject) {
        val currentVersion = localConfigVersion(context)
        val remoteVersion = root.optLong("configVersion", 0L)
        val acceptVersion = PanelSyncPolicy.shouldApplyRemoteVersion(currentVersion, remoteVersion)
        val editor = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
        if (root.has("configVersion") && acceptVersion) {
            editor.putLong(KEY_CONFIG_VERSION, remoteVersion)
        }
        if (root.has("configUpdatedAt") && acceptVersion) {
            editor.putString(KEY_CONFIG_UPDATED_AT, root.optString("configUpdatedAt", ""))
        }
        if (root.optBoolean("remoteAuthoritative", false) || root.optBoolean("accessesAuthoritative", false)) {
            editor.putBoolean("remote_accesses_authoritative", true)
        }
        editor.apply()
    }

    /**
     * True when the active server (auto_server, else server) has a non-blank user and password
     * stored; URL and expiry are not checked.
     */
    internal fun hasUsableCachedAccess(context: Context): Boolean {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        return server.isNotBlank() &&
            prefs.getString("${server}_user", "").orEmpty().isNotBlank() &&
            prefs.getString("${server}_pass", "").orEmpty().isNotBlank()
    }

    /**
     * Empties the remote credential snapshot, called without a protected-server list, and replaces
     * visible servers with an empty authoritative set; garbevan_login keys are not touched here.
     */
    internal fun clearAdministrativeAccess(context: Context) {
        ServerCredentialStore.replaceRemoteSnapshot(context, emptyList())
        ServerRegistry.replaceDeviceVisibleServers(context, emptyList(), authoritative = true)
    }

}
