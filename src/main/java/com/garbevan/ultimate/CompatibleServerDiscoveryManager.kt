package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Finds every panel server on which a user and password log in: each server's DNS URLs are tried
 * in order until one answers auth 1. Each server found is saved with its credentials, allowed
 * for this device and queued for the panel, so the server screens list it.
 */
object CompatibleServerDiscoveryManager {
    data class DiscoveryResult(val accesses: List<ServerCredentialStore.AccessRecord>)

    /**
     * Without forceRefresh, a server that already holds these exact credentials counts as found
     * without a new login. onProgress and onComplete run on a background thread.
     */
    fun discover(
        context: Context,
        user: String,
        password: String,
        preferredServer: String = "",
        forceRefresh: Boolean = false,
        onProgress: ((Int, Int) -> Unit)? = null,
        onComplete: ((DiscoveryResult) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        val servers = ServerRegistry.getActiveServers(appContext)
        val preferred = ServerRegistry.normalizeServerName(preferredServer)
        thread(name = "garbevan-discovery") {
            val found = mutableListOf<ServerCredentialStore.AccessRecord>()
            servers.forEachIndexed { index, server ->
                val saved = ServerCredentialStore.readAll(appContext).firstOrNull { it.server == server.name }
                val access = if (!forceRefresh && saved != null && saved.user == user.trim() && saved.password == password) {
                    saved
                } else {
                    login(appContext, server, user, password, preferred)
                }
                access?.let(found::add)
                onProgress?.invoke(index + 1, servers.size)
            }
            onComplete?.invoke(DiscoveryResult(found))
        }
    }

    private fun login(
        context: Context,
        server: IptvServer,
        user: String,
        password: String,
        preferred: String
    ): ServerCredentialStore.AccessRecord? {
        for (url in server.urls) {
            val info = runCatching {
                RetrofitClient.createFast(url).login(user, password).execute()
                    .takeIf { it.isSuccessful }?.body()?.user_info
            }.getOrNull()
            if (info == null || info.auth != 1) continue
            val expire = info.exp_date?.toLongOrNull()?.takeIf { it > 0L }?.let {
                SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it * 1000))
            }.orEmpty()
            return CredentialSyncCoordinator.withLock {
                val active = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
                    .getString("server", "").orEmpty()
                // The preferred server becomes the active one; otherwise only when none is active.
                val makeActive = server.name == preferred || (preferred.isBlank() && active.isBlank())
                if (!ServerCredentialStore.saveValidated(
                        context, server.name, user, password, url, expire, server.name,
                        autoLogin = true, makeActive = makeActive, source = "discovery"
                    )
                ) return@withLock null
                ServerRegistry.markServerAllowed(context, server.name)
                PanelDeviceReporter.queueCredentialSync(context, server.name, user, password, expire)
                ServerCredentialStore.readAll(context).firstOrNull { it.server == server.name }
            }
        }
        return null
    }
}
