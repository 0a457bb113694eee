/*
 * Fetches server health alerts from a panel endpoint, caches them per server in SharedPreferences,
 * and shows them one at a time as dialogs that may offer a switch to another server. refresh posts
 * the seller identity and current server, then stores the returned alert array together with the
 * server it was fetched for. pendingAlerts reads that cache back only while the stored server
 * still matches the current one, and skips acknowledged ids. showNext and showPlaybackFailureOffer
 * share the dialogShowing flag so that neither stacks a dialog over the other. OkHttp callbacks
 * run off the main thread, so results and dialogs are posted through a main-looper Handler.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

object SystemHealthAlertManager {
    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    const val POLL_INTERVAL_MS = 5 * 60 * 1000L

    /**
     * The store holds three things: the raw alert JSON array, the server that array was fetched
     * for, and the set of acknowledged alert ids.
     */
    private const val PREFS = "garbevan_health_alerts"
    private const val KEY_ALERTS = "alerts_json"
    private const val KEY_SERVER = "alerts_server"
    private const val KEY_ACKNOWLEDGED = "acknowledged_ids"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built only by pendingAlerts. suggestedServers holds raw names, which are normalized and
     * filtered later by validSuggestedServer.
     */
    data class HealthAlert(
        val id: String,
        val type: String,
        val title: String,
        val message: String,
        val module: String,
        val suggestedServers: List<String>
    )

    /**
     * Set when either dialog flow starts. It is cleared by the button, cancel and dismiss handlers
     * and by the early return for a closed activity, so a further offer can open.
     */
    private var dialogShowing = false

    /**
     * Returns at once. onDone gets true only when an "ok" response was stored for a server that is
     * still current, and it is always delivered on the main thread. A blank server or an invalid
     * seller code gives false without any network call.
     */
    fun refresh(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        val server = currentServer(appContext)
        if (server.isBlank() || !SellerIdentityManager.hasValidCode(appContext)) {
            dispatch(onDone, false)
            return
        }
        val payload = SellerIdentityManager.addTo(JSONObject(), appContext)
            .put("server", server)
            .put("currentServer", server)
        // The timestamp query value and the no-cache headers make every poll a fresh request
        // rather than a cached one.
        val request = Request.Builder()
            .url("https://vpn.service.example/panel?action=monitor_alert_feed&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                dispatch(onDone, false)
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A parse error or "ok" false yields null and reports failure. A missing
                    // "alerts" array counts as empty, which is still stored and so replaces the
                    // earlier alerts.
                    val alerts = runCatching {
                        val json = JSONObject(it.body?.string().orEmpty())
                        if (!json.optBoolean("ok", false)) return@runCatching null
                        json.optJSONArray("alerts") ?: JSONArray()
                    }.getOrNull()
                    if (alerts == null) {
                        dispatch(onDone, false)
                        return
                    }
                    // The server may have changed while the request was in flight.
                    if (currentServer(appContext) != server) {
                        dispatch(onDone, false)
                        return
                    }
                    // The server name is saved beside the alerts so that pendingAlerts can hide
                    // them once the user moves to another server. apply() writes asynchronously.
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_ALERTS, alerts.toString())
                        .putString(KEY_SERVER, server)
                        .apply()
                    dispatch(onDone, true)
                }
            }
        })
    }

    fun unreadCount(context: Context): Int {
        return pendingAlerts(context).size
    }

    /**
     * Returns false when a dialog is already up or nothing is pending. Otherwise it shows the
     * first pending alert and returns true.
     */
    fun showNext(activity: Activity, onChanged: (() -> Unit)? = null): Boolean {
        if (dialogShowing) return false
        val alert = pendingAlerts(activity).firstOrNull() ?: return false
        val suggestedServer = validSuggestedServer(activity, alert)
        dialogShowing = true
        // For example, type "incident" with suggestedServers ["B"] offers a switch if B is
        // allowed, is not current and has saved credentials. Any other type, or no usable
        // candidate, gives a plain notice.
        val isIncidentWithSwitch = alert.type == "incident" && suggestedServer.isNotBlank()
        val message = if (isIncidentWithSwitch) {
            "${alert.message}\n\nO servidor $suggestedServer esta estavel para ${moduleLabel(alert.module).lowercase()}. Deseja trocar agora?"
        } else {
            alert.message
        }
        val dialog = GarbevanMessageDialog.show(
            activity,
            alert.title,
            message,
            if (isIncidentWithSwitch) "TROCAR SERVIDOR" else "ENTENDI",
            if (isIncidentWithSwitch) "AGORA NAO" else "FECHAR",
            {
                // The flag is cleared before the switch is posted. The alert is acknowledged only
                // if the switch succeeds, so after a failed switch it stays pending and is shown
                // again.
                if (isIncidentWithSwitch) {
                    dialogShowing = false
                    Handler(Looper.getMainLooper()).post {
                        if (switchServer(activity, suggestedServer)) {
                            acknowledge(activity, alert.id)
                        } else {
                            Toast.makeText(activity, "Nao foi possivel trocar o servidor agora", Toast.LENGTH_LONG).show()
                        }
                        onChanged?.invoke()
                    }
                } else {
                    acknowledge(activity, alert.id)
                    dialogShowing = false
                    onChanged?.invoke()
                }
            },
            {
                // Declining an incident acknowledges it so it does not prompt again. "FECHAR" on a
                // plain notice does not, so that alert stays pending.
                if (isIncidentWithSwitch) acknowledge(activity, alert.id)
                dialogShowing = false
                onChanged?.invoke()
            }
        )
        // Cancelling acknowledges nothing, so the same alert comes back on the next showNext.
        dialog.setOnCancelListener {
            dialogShowing = false
            onChanged?.invoke()
        }
        dialog.setOnDismissListener {
            dialogShowing = false
        }
        return true
    }

    /**
     * The flag is set before the network call, so repeat calls during the request return false.
     * Without a server or a valid seller code, the dialog opens at once with no candidates.
     */
    fun showPlaybackFailureOffer(activity: Activity, module: String, onStay: (() -> Unit)? = null): Boolean {
        if (dialogShowing || activity.isFinishing || activity.isDestroyed) return false
        val currentServer = currentServer(activity)
        dialogShowing = true
        if (currentServer.isBlank() || !SellerIdentityManager.hasValidCode(activity)) {
            showPlaybackFailureDialog(activity, module, emptyList(), onStay)
            return true
        }
        val payload = SellerIdentityManager.addTo(JSONObject(), activity)
            .put("server", currentServer)
            .put("currentServer", currentServer)
            .put("module", module)
        val request = Request.Builder()
            .url("https://vpn.service.example/panel?action=monitor_stable_feed&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // A network failure, a parse error or "ok" false all end in the same dialog with an empty
        // candidate list, which means no switch is offered.
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post { showPlaybackFailureDialog(activity, module, emptyList(), onStay) }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val suggestedServers = runCatching {
                        val json = JSONObject(it.body?.string().orEmpty())
                        if (!json.optBoolean("ok", false)) return@runCatching emptyList<String>()
                        stringValues(json.optJSONArray("suggestedServers"))
                    }.getOrDefault(emptyList())
                    Handler(Looper.getMainLooper()).post { showPlaybackFailureDialog(activity, module, suggestedServers, onStay) }
                }
            }
        })
        return true
    }

    /**
     * The response can arrive after the activity has closed. In that case only the flag is reset,
     * so later offers are not blocked.
     */
    private fun showPlaybackFailureDialog(activity: Activity, module: String, candidates: List<String>, onStay: (() -> Unit)?) {
        if (activity.isFinishing || activity.isDestroyed) {
            dialogShowing = false
            return
        }
        val suggestedServer = validSuggestedServer(activity, candidates)
        // Any module other than "channels" or "series" is worded as films.
        val moduleName = when (module) {
            "channels" -> "canais"
            "series" -> "episódios"
            else -> "filmes"
        }
        val canSwitch = suggestedServer.isNotBlank()
        val message = buildString {
            append("Três ").append(moduleName).append(" diferentes não abriram no servidor atual.")
            if (canSwitch) {
                append("\n\nO servidor ").append(suggestedServer).append(" está monitorado como estável. Deseja trocar e sincronizar agora?")
            } else {
                append("\n\nNenhum servidor alternativo está confirmado como estável neste momento.")
            }
        }
        val dialog = GarbevanMessageDialog.show(
            activity,
            "Garbevan informa",
            message,
            if (canSwitch) "TROCAR SERVIDOR" else "ENTENDI",
            if (canSwitch) "OK, ENTENDI" else "FECHAR",
            {
                // On a successful switch, switchServer finishes the activity and onStay is not
                // called. It is called only when the switch fails.
                if (canSwitch) {
                    dialogShowing = false
                    Handler(Looper.getMainLooper()).post {
                        if (!switchServer(activity, suggestedServer)) {
                            Toast.makeText(activity, "Não foi possível trocar o servidor agora", Toast.LENGTH_LONG).show()
                            onStay?.invoke()
                        }
                    }
                } else {
                    dialogShowing = false
                    onStay?.invoke()
                }
            },
            {
                dialogShowing = false
                onStay?.invoke()
            }
        )
        dialog.setOnCancelListener { dialogShowing = false; onStay?.invoke() }
        dialog.setOnDismissListener { dialogShowing = false }
    }

    /**
     * If ActiveServerSession.select fails, returns false with nothing else done. Otherwise it
     * reports access, relaunches MainActivity with the switch extras in a cleared new task, and
     * finishes the caller.
     */
    internal fun switchServer(activity: Activity, serverName: String): Boolean {
        if (!ActiveServerSession.select(activity, serverName, true)) return false
        PanelDeviceReporter.sendCurrentAccessIfReady(activity)
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .putExtra("GARBEVAN_SERVER_SWITCH_SYNC", true)
                .putExtra("GARBEVAN_SELECTED_SERVER", serverName)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        activity.finish()
        return true
    }

    private fun validSuggestedServer(context: Context, alert: HealthAlert): String {
        return validSuggestedServer(context, alert.suggestedServers)
    }

    // First candidate that is allowed, differs from the current server and has saved credentials.
    private fun validSuggestedServer(context: Context, candidates: List<String>): String {
        val current = currentServer(context)
        val allowed = ServerRegistry.getAllowedServers(context).map { it.name }.toSet()
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // Candidates are checked in order after normalization, and the first match wins. For
        // example, ["A","B"] with A current returns B if B is allowed and has a non-blank user and
        // pass. With no match the result is an empty string.
        val candidate = candidates.firstOrNull { value ->
            val serverName = ServerRegistry.normalizeServerName(value)
            serverName.isNotBlank() && serverName != current && serverName in allowed &&
                prefs.getString("${serverName}_user", "").orEmpty().isNotBlank() &&
                prefs.getString("${serverName}_pass", "").orEmpty().isNotBlank()
        }
        return candidate?.let(ServerRegistry::normalizeServerName).orEmpty()
    }

    /**
     * Returns an empty list when the cached alerts belong to another server or the stored JSON is
     * malformed. Items without an id, or already acknowledged, are skipped, and a missing type
     * defaults to "incident".
     */
    private fun pendingAlerts(context: Context): List<HealthAlert> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_SERVER, "").orEmpty() != currentServer(context)) return emptyList()
        val acknowledged = prefs.getStringSet(KEY_ACKNOWLEDGED, emptySet()).orEmpty()
        return runCatching {
            val items = JSONArray(prefs.getString(KEY_ALERTS, "[]").orEmpty())
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val id = item.optString("id", "").trim()
                    if (id.isBlank() || id in acknowledged) continue
                    add(HealthAlert(
                        id = id,
                        type = item.optString("type", "incident").trim(),
                        title = item.optString("title", "Notificacao do sistema").trim(),
                        message = item.optString("message", "").trim(),
                        module = item.optString("module", "").trim(),
                        suggestedServers = stringValues(item.optJSONArray("suggestedServers"))
                    ))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Entries may be plain values or objects carrying "name". They are trimmed and blanks are
     * dropped, so [" A ", {"name":"B"}, ""] gives ["A","B"].
     */
    private fun stringValues(items: JSONArray?): List<String> {
        if (items == null) return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val value = when (val raw = items.opt(index)) {
                    is JSONObject -> raw.optString("name", "")
                    else -> raw?.toString().orEmpty()
                }.trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * The set from getStringSet is copied before it is changed, as SharedPreferences requires. It
     * is kept to at most 200 ids by evicting from the front of the set's iteration order.
     */
    private fun acknowledge(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val values = prefs.getStringSet(KEY_ACKNOWLEDGED, emptySet()).orEmpty().toMutableSet()
        values += id
        while (values.size > 200) {
            values.remove(values.first())
        }
        prefs.edit().putStringSet(KEY_ACKNOWLEDGED, values).apply()
    }

    /**
     * Normalizing here means every comparison against stored or suggested names uses the same
     * form.
     */
    private fun currentServer(context: Context): String {
        return ServerRegistry.normalizeServerName(
            context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).getString("server", "").orEmpty()
        )
    }

    /**
     * The result is lowercased when embedded in the switch prompt.
     */
    private fun moduleLabel(module: String): String {
        return when (module) {
            "channels" -> "Canais"
            "series" -> "Series"
            "movies" -> "Filmes"
            else -> "este conteudo"
        }
    }

    /**
     * A null callback is ignored. Posting means callers always get the result on the main thread,
     * even when called from an OkHttp worker thread.
     */
    private fun dispatch(callback: ((Boolean) -> Unit)?, success: Boolean) {
        if (callback == null) return
        Handler(Looper.getMainLooper()).post { callback(success) }
    }
}
