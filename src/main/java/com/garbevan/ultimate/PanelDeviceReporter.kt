package com.garbevan.ultimate

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Tells the panel what this device does: its first open, the access in use, a trial request, a
 * login linked to a server, credentials edited here and client-chosen settings. Every report
 * needs a valid seller code ("IfReady"). Edited credentials stay pending, and win over the
 * panel's copy, until a device_config reply acknowledges them (reconcilePendingCredential).
 */
object PanelDeviceReporter {
    private const val PREFS_NAME = "garbevan_panel_reports"
    private const val KEY_PENDING_CREDENTIALS = "pending_credentials"
    private const val KEY_PENDING_SHARED_CONFIG = "pending_shared_config"
    private const val KEY_LAST_LOGIN_LINK = "last_login_link"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    data class Pending(val user: String, val pass: String, val expire: String)

    fun sendFirstOpenIfReady(context: Context) {
        if (DeviceIdentity.wasSentToPanel(context)) return
        val appContext = context.applicationContext
        post(appContext, "device_first_open", JSONObject()) { ok ->
            if (ok) DeviceIdentity.markSentToPanel(appContext)
        }
    }

    /** Reports the active server, user, expiry and access type. */
    fun sendCurrentAccessIfReady(context: Context) {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        val user = prefs.getString("${server}_user", "").orEmpty()
        if (server.isBlank() || user.isBlank() || prefs.getString("${server}_pass", "").isNullOrBlank()) return
        post(
            context.applicationContext, "device_access", JSONObject()
                .put("server", server)
                .put("user", user)
                .put("expire", prefs.getString("account_expire", "").orEmpty())
                .put("type", prefs.getString("access_type", "").orEmpty())
        ) {}
    }

    /** onDone(true) means the panel took the request; the access itself comes with device_config. */
    fun sendTrialRequestIfReady(context: Context, onDone: (Boolean) -> Unit) {
        post(context.applicationContext, "trial_request", JSONObject(), onDone)
    }

    /**
     * Links a login to this device on the panel. The same link is sent once, unless force is set.
     * onDone is always called once, off the main thread.
     */
    fun sendLoginLinkIfReady(
        context: Context,
        username: String,
        password: String,
        server: String,
        expirationDate: String = "",
        force: Boolean = false,
        isTrial: Boolean = false,
        onDone: (Boolean) -> Unit = {}
    ) {
        val appContext = context.applicationContext
        val name = ServerRegistry.normalizeServerName(server)
        val link = listOf(name, username.trim(), password, expirationDate.trim(), isTrial).joinToString("|")
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!force && prefs.getString(KEY_LAST_LOGIN_LINK, "") == link) {
            onDone(true)
            return
        }
        val body = JSONObject()
            .put("server", name)
            .put("user", username.trim())
            .put("pass", password)
            .put("expire", expirationDate.trim())
            .put("isTrial", isTrial)
        post(appContext, "login_link", body) { ok ->
            if (ok) prefs.edit().putString(KEY_LAST_LOGIN_LINK, link).apply()
            onDone(ok)
        }
    }

    /** Keeps the credentials pending for server and sends them to the panel. */
    fun queueCredentialSync(context: Context, server: String, user: String, pass: String, expire: String) {
        val name = ServerRegistry.normalizeServerName(server)
        if (name.isBlank() || user.isBlank() || pass.isBlank()) return
        val entry = synchronized(this) {
            val pending = readObject(context, KEY_PENDING_CREDENTIALS)
            val baseVersion = PanelSyncPolicy.mutationBaseVersion(
                validatedLogin = true,
                discoveredLogin = false,
                pendingBaseVersion = pending.optJSONObject(name)?.optLong("baseVersion", 0L) ?: 0L,
                localConfigVersion = RemoteAccessManager.localConfigVersion(context)
            )
            JSONObject()
                .put("user", user.trim())
                .put("pass", pass)
                .put("expire", expire.trim())
                .put("baseVersion", baseVersion)
                .also { pending.put(name, it); writeObject(context, KEY_PENDING_CREDENTIALS, pending) }
        }
        post(context.applicationContext, "credential_sync", JSONObject(entry.toString()).put("server", name)) {}
    }

    fun pendingServerNames(context: Context): Set<String> =
        readObject(context, KEY_PENDING_CREDENTIALS).keys().asSequence().toSet()

    fun pendingCredentialsFor(context: Context, server: String): Pending? {
        val entry = readObject(context, KEY_PENDING_CREDENTIALS)
            .optJSONObject(ServerRegistry.normalizeServerName(server)) ?: return null
        return Pending(entry.optString("user"), entry.optString("pass"), entry.optString("expire"))
    }

    /** Drops the pending entry once the panel holds the same login or a newer revision of it. */
    @Synchronized
    fun reconcilePendingCredential(
        context: Context,
        server: String,
        acknowledgedRevision: Long,
        remoteUser: String,
        remotePass: String
    ) {
        val pending = readObject(context, KEY_PENDING_CREDENTIALS)
        val name = ServerRegistry.normalizeServerName(server)
        val entry = pending.optJSONObject(name) ?: return
        if (PanelSyncPolicy.shouldResolvePendingCredential(
                entry.optLong("baseVersion", 0L),
                acknowledgedRevision,
                entry.optString("user"),
                entry.optString("pass"),
                remoteUser,
                remotePass
            )
        ) {
            pending.remove(name)
            writeObject(context, KEY_PENDING_CREDENTIALS, pending)
        }
    }

    /** Merges values into the settings waiting to be sent, then sends them. */
    fun queueSharedConfigSync(context: Context, values: Map<String, String>) {
        synchronized(this) {
            val pending = readObject(context, KEY_PENDING_SHARED_CONFIG)
            values.forEach { (key, value) -> pending.put(key, value) }
            writeObject(context, KEY_PENDING_SHARED_CONFIG, pending)
        }
        flushSharedConfigSync(context)
    }

    fun hasPendingSharedConfig(context: Context): Boolean =
        readObject(context, KEY_PENDING_SHARED_CONFIG).length() > 0

    /** A value changed while the report was in flight stays pending for the next flush. */
    fun flushSharedConfigSync(context: Context) {
        val appContext = context.applicationContext
        val sent = readObject(appContext, KEY_PENDING_SHARED_CONFIG)
        if (sent.length() == 0) return
        post(appContext, "shared_config_sync", JSONObject().put("config", sent)) { ok ->
            if (!ok) return@post
            synchronized(this) {
                val pending = readObject(appContext, KEY_PENDING_SHARED_CONFIG)
                sent.keys().forEach { key ->
                    if (pending.optString(key) == sent.optString(key)) pending.remove(key)
                }
                writeObject(appContext, KEY_PENDING_SHARED_CONFIG, pending)
            }
        }
    }

    /**
     * Sends one report; onDone(true) only for a reply with ok=true. Without a valid seller code
     * nothing is sent and onDone(false) runs at once.
     */
    private fun post(context: Context, action: String, body: JSONObject, onDone: (Boolean) -> Unit) {
        if (!SellerIdentityManager.hasValidCode(context)) {
            onDone(false)
            return
        }
        val json = SellerIdentityManager.addTo(body, context)
        val request = Request.Builder()
            .url("https://panel.example/panel?action=$action&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onDone(false)

            override fun onResponse(call: Call, response: Response) {
                val ok = runCatching {
                    response.use { JSONObject(it.body?.string().orEmpty()).optBoolean("ok", false) }
                }.getOrDefault(false)
                onDone(ok)
            }
        })
    }

    private fun readObject(context: Context, key: String): JSONObject = runCatching {
        JSONObject(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "{}").orEmpty())
    }.getOrDefault(JSONObject())

    private fun writeObject(context: Context, key: String, value: JSONObject) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(key, value.toString())
            .commit()
    }
}
