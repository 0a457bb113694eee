/*
 * Fetches the app configuration from a remote panel and stores it in several SharedPreferences
 * files; it can also check a seller code on the way. Every public entry point goes through
 * requestConfig. That method posts a JSON body with the digits-only seller code, enqueues the call
 * on OkHttp and reports every outcome through one onResult callback, which runs on OkHttp's
 * background callback thread. Failures go to requestConfigUnavailable, which retries a gateway
 * validation once over the direct route before reporting an unreachable result. On success the
 * seller identity is saved, then applyConfig copies settings, messages, servers and plans into
 * preferences, skipping the parts the client has overridden.
 */
package com.garbevan.ultimate

import android.content.Context
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own: everything it learns is written to SharedPreferences, so
 * repeated or overlapping calls only race on those preference files.
 */
object PanelConfigManager {
    private const val PREFS_PANEL = "garbevan_panel"
    private const val PREFS_LOGIN = "garbevan_login"
    const val PANEL_BASE_URL = "https://vpn.panelservice.example/panel"
    const val PANEL_ASSET_BASE_URL = "https://vpn.panelservice.example/panel-assets"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Applied as a whole-call timeout only to plain refreshes (route null); validation calls get
     * their call object from PanelHttpClient.sellerValidationCall instead.
     */
    const val CONFIG_CALL_TIMEOUT_SECONDS = 25L

    /**
     * ok=false with reachable=true means the panel answered and rejected the request.
     * reachable=false means no usable answer came back (network, HTTP status, empty or malformed
     * body, or an exception while saving).
     */
    data class SellerValidationResult(
        val ok: Boolean,
        val name: String = "",
        val role: String = "",
        val error: String = "",
        val reachable: Boolean = true
    )

    /**
     * A null route marks a plain refresh. GATEWAY is the first attempt of a validation and DIRECT
     * is its single fallback.
     */
    private enum class SellerRoute {
        GATEWAY,
        DIRECT
    }

    /**
     * Re-sends the stored seller code and discards the result; onDone fires once for success and
     * failure alike.
     */
    fun refresh(context: Context, onDone: (() -> Unit)? = null) {
        requestConfig(
            context = context,
            sellerCode = SellerIdentityManager.code(context),
            route = null
        ) {
            onDone?.invoke()
        }
    }

    fun refreshWithResult(context: Context, onDone: (SellerValidationResult) -> Unit) {
        requestConfig(
            context = context,
            sellerCode = SellerIdentityManager.code(context),
            route = null,
            onResult = onDone
        )
    }

    /**
     * Unlike refresh, this path is strict: the response must carry a JSON boolean "ok" and must
     * echo back the same valid seller code, or it is treated as unavailable and retried over
     * DIRECT.
     */
    fun validateSellerCode(context: Context, sellerCode: String, onResult: (SellerValidationResult) -> Unit) {
        requestConfig(
            context = context,
            sellerCode = sellerCode,
            route = SellerRoute.GATEWAY,
            onResult = onResult
        )
    }

    private fun requestConfig(
        context: Context,
        sellerCode: String,
        route: SellerRoute?,
        onResult: (SellerValidationResult) -> Unit
    ) {
        // Keeps digits only, so "12-34 5" is sent as "12345" under both key spellings.
        val normalizedCode = sellerCode.filter { it.isDigit() }
        val requestBody = SellerIdentityManager
            .addTo(JSONObject(), context)
            .put("sellerCode", normalizedCode)
            .put("seller_code", normalizedCode)
        val request = Request.Builder()
            .url("$PANEL_BASE_URL?action=app_config&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(requestBody.toString().toRequestBody(jsonMediaType))
            .build()
        // A refresh uses the shared client with the call timeout above; a validation asks
        // PanelHttpClient for a call built for the chosen route.
        val call = if (route == null) {
            PanelHttpClient.client.newCall(request).also { panelCall ->
                panelCall.timeout().timeout(CONFIG_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }
        } else {
            PanelHttpClient.sellerValidationCall(request, route == SellerRoute.DIRECT)
        }
        call.enqueue(object : Callback {
            // Network failures carry no status code, so a GATEWAY attempt always falls back to
            // DIRECT from here.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                requestConfigUnavailable(
                    route = route,
                    context = context,
                    sellerCode = sellerCode,
                    onResult = onResult,
                    errorMessage = "Sem resposta do painel"
                )
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                if (!response.isSuccessful) {
                    // The body is never read on this path, so the response is closed here before
                    // the fallback decision.
                    response.close()
                    requestConfigUnavailable(
                        route = route,
                        context = context,
                        sellerCode = sellerCode,
                        onResult = onResult,
                        errorMessage = "Painel indisponivel",
                        statusCode = response.code
                    )
                    return
                }
                val body = try {
                    // use closes the response even if reading the body throws; a read failure is
                    // handled like a network failure.
                    response.use { it.body?.string().orEmpty() }
                } catch (_: IOException) {
                    requestConfigUnavailable(
                        route = route,
                        context = context,
                        sellerCode = sellerCode,
                        onResult = onResult,
                        errorMessage = "Sem resposta do painel"
                    )
                    return
                }
                if (body.isBlank()) {
                    requestConfigUnavailable(
                        route = route,
                        context = context,
                        sellerCode = sellerCode,
                        onResult = onResult,
                        errorMessage = "Resposta vazia do painel"
                    )
                    return
                }
                val root = runCatching { JSONObject(body) }.getOrNull()
                // For a refresh (route null) a missing "ok" is tolerated and ends below as a
                // rejection. For a validation, "ok" must be a real JSON boolean, so a string
                // "true" counts as an invalid response.
                if (root == null || (route != null && root.opt("ok") !is Boolean)) {
                    requestConfigUnavailable(
                        route = route,
                        context = context,
                        sellerCode = sellerCode,
                        onResult = onResult,
                        errorMessage = "Resposta invalida do painel"
                    )
                    return
                }
                if (!root.optBoolean("ok", false)) {
                    // A panel that answers ok=false is a definite rejection: reachable stays true
                    // and no fallback is tried.
                    onResult(SellerValidationResult(false, error = root.optString("error", "Codigo do vendedor invalido")))
                    return
                }
                val seller = root.optJSONObject("seller")
                val returnedCode = seller?.optString("code")?.filter { it.isDigit() }.orEmpty()
                // Digits are compared after filtering, so a sent "12345" matches a returned
                // "123-45", while a returned "12346" or an invalid code is rejected as an invalid
                // response.
                if (route != null && (!SellerIdentityManager.isValidCode(returnedCode) || returnedCode != normalizedCode)) {
                    requestConfigUnavailable(
                        route = route,
                        context = context,
                        sellerCode = sellerCode,
                        onResult = onResult,
                        errorMessage = "Resposta invalida do painel"
                    )
                    return
                }
                val result = runCatching {
                    // If the seller object exists but lacks "code", the code the caller passed is
                    // used; if there is no seller object at all, the normalized code is used.
                    // Either way it is saved only when isValidCode accepts it.
                    val code = seller
                        ?.optString("code", sellerCode)
                        ?.filter { it.isDigit() }
                        ?: normalizedCode
                    val sellerName = seller?.optString("name").orEmpty()
                    val sellerRole = seller?.optString("role").orEmpty()
                    if (SellerIdentityManager.isValidCode(code)) {
                        SellerIdentityManager.save(context, code, sellerName, sellerRole)
                    }
                    // This runs after the identity save, so if applyConfig throws, the caller gets
                    // reachable=false even though the seller data may already be stored.
                    applyConfig(context, root)
                    SellerValidationResult(true, name = sellerName, role = sellerRole)
                }.getOrElse {
                    SellerValidationResult(false, error = "Resposta invalida do painel", reachable = false)
                }
                onResult(result)
            }
        })
    }

    private fun requestConfigUnavailable(
        route: SellerRoute?,
        context: Context,
        sellerCode: String,
        onResult: (SellerValidationResult) -> Unit,
        errorMessage: String,
        statusCode: Int? = null
    ) {
        // Retry through the direct route when the gateway cannot be used.
        if (route == SellerRoute.GATEWAY && (statusCode == null || PanelHttpClient.shouldUseDirectFallback(statusCode))) {
            // statusCode null covers network, read, empty and parse failures; for HTTP errors
            // PanelHttpClient.shouldUseDirectFallback decides. The retry uses route DIRECT, which
            // never re-enters this branch, so a validation makes at most two attempts.
            requestConfig(
                context = context,
                sellerCode = sellerCode,
                route = SellerRoute.DIRECT,
                onResult = onResult
            )
            return
        }
        onResult(SellerValidationResult(false, error = errorMessage, reachable = false))
    }

    private fun applyConfig(context: Context, root: JSONObject) {
        // Returns without writing anything unless "ok" is true; missing sections below default to
        // empty objects or arrays, so absent keys fall back to the defaults.
        if (!root.optBoolean("ok", false)) return
        val settings = root.optJSONObject("settings") ?: JSONObject()
        val features = settings.optJSONObject("features") ?: JSONObject()
        val update = settings.optJSONObject("update") ?: JSONObject()
        val messages = root.optJSONArray("messages") ?: JSONArray()
        val servers = root.optJSONArray("servers") ?: JSONArray()
        val plans = root.optJSONArray("plans") ?: JSONArray()
        val banners = root.optJSONArray("banners") ?: JSONArray()
        val highlights = root.optJSONArray("highlights") ?: JSONArray()
        val radios = root.optJSONArray("radios") ?: JSONArray()
        val firstMessage = firstActiveMessage(messages)
        val firstBellMessage = firstActiveBellMessage(messages)
        val firstExpiryMessage = firstActiveExpiryMessage(messages)
        val updateEnabled = update.optBoolean("notifyUpdate", false)
        // "releaseVersionCode" takes precedence over "versionCode". With notifyUpdate true, panel
        // code 41 and installed code 40, an update is flagged; with equal codes it is not.
        val updateCode = update.optInt("releaseVersionCode", update.optInt("versionCode", 0))
        val updateAvailable = updateEnabled && updateCode > currentVersionCode(context)
        val parentalPin = settings.firstText("parentalPin", "parental_pin", "hotPin", "adultPin")
        // The global values computed here are always recorded under compat_global_* below; the
        // active compat_* keys are written only when the client has no override.
        val compatMode = settings.firstText("compatMode", "streamCompatMode", "iptvCompatibility").ifBlank { "Desativado" }
        val compatModeEnabled = GarbevanStreamCompat.isModeEnabled(compatMode)
        val compatUserAgent = settings.firstText("compatUserAgent", "userAgent", "streamUserAgent")
        val compatFormat = settings.firstText("compatStreamFormat", "streamFormat", "liveStreamFormat").ifBlank { "Auto" }
        // Failover defaults to 9 seconds and is clamped, so 2 becomes 4 and 30 becomes 20.
        val compatFailover = settings.optInt("compatFailoverSeconds", settings.optInt("failoverSeconds", 9)).coerceIn(4, 20)
        val vpnMode = settings.optString("vpnMode", "Automatica").ifBlank { "Automatica" }
        // Clamped to 5..120 minutes, so 0 becomes 5.
        val vpnDisconnectMinutes = settings.optInt("vpnDisconnectMinutes", 10).coerceIn(5, 120)
        val panelPrefsEditor = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE).edit()
        // One batch write of the panel mirror. The banner interval is clamped to 10..30 (5 becomes
        // 10); banner_mode keeps only "automatic" and turns anything else into "manual"; an
        // unknown automatic source becomes "tmdb"; and "epg_xmltv_url" is removed on every apply.
        panelPrefsEditor
            .putBoolean("hot_visible", panelBool(features, "hotVisible", true))
            .putBoolean("radio_visible", panelBool(features, "radioVisible", true))
            .putBoolean("emergency_enabled", panelBool(settings, "sosVisible", false))
            .putString("trial_url", settings.optString("trialUrl", ""))
            .putBoolean("trial_enabled", panelBool(settings, "trialEnabled", true))
            .putString("trial_duration", settings.optString("trialDuration", settings.optString("trialDays", "")))
            .putString("trial_server", settings.optString("trialServer", ""))
            .putString("trial_success_message", settings.optString("trialSuccessMessage", ""))
            .putString("trial_limit", settings.optString("trialLimit", "1"))
            .putString("sos_url", settings.optString("sosUrl", ""))
            .putString("support_whatsapp", settings.firstText("supportWhatsapp", "whatsapp", "whatsApp", "whatsappUrl", "supportPhone", "phone"))
            .putString("support_message", settings.optString("supportMessage", ""))
            .putString("pix_key", settings.firstText("pixKey", "pix", "pixCode", "pixKeyValue", "paymentPixKey"))
            .putString("pix_name", settings.firstText("pixName", "pixReceiver", "pixReceiverName", "pixNome", "receiverName"))
            .putString("pix_city", settings.firstText("pixCity", "pixCidade", "city", "cidade"))
            .putString("payment_qr_code", settings.firstText("paymentQrCode", "paymentQr", "pixQrCode", "pixQr", "qrPix", "qrCodePix", "supportQrCode"))
            .putString("support_qr_code", settings.firstText("supportQrCode", "supportQr", "whatsappQr", "whatsappQrCode", "qrWhatsapp", "paymentQrCode"))
            .putString("plans_json", activePlans(plans).toString())
            .putString("logo_url", settings.firstText("logoUrl", "logo", "supportLogo"))
            .putString("background_url", settings.firstText("backgroundUrl", "background", "bgUrl", "fundoUrl", "homeBackground"))
            .putString("default_theme", settings.optString("defaultTheme", "Verde Neon Garbevan"))
            .putString("tmdb_api_key", settings.firstText("tmdbApiKey", "tmdbKey", "metadataApiKey", "movieApiKey"))
            .putString("compat_global_mode", compatMode)
            .putString("compat_global_user_agent", compatUserAgent)
            .putString("compat_global_stream_format", compatFormat)
            .putInt("compat_global_failover_seconds", compatFailover)
            .putString("vpn_global_mode", vpnMode)
            .putInt("vpn_global_disconnect_minutes", vpnDisconnectMinutes)
            .putInt("banner_interval_seconds", settings.optInt("bannerIntervalSeconds", settings.optInt("bannerInterval", 10)).coerceIn(10, 30))
            .putString("banner_mode", settings.optString("bannerMode", "manual").lowercase(Locale.ROOT).let { if (it == "automatic") it else "manual" })
            .putString("banner_automatic_source", settings.optString("bannerAutomaticSource", "tmdb").lowercase(Locale.ROOT).let { if (it in setOf("tmdb", "games", "custom")) it else "tmdb" })
            .putString("parental_pin_remote", parentalPin)
            .putString("banners_json", banners.toString())
            .putString("highlights_json", highlights.toString())
            .putString("radios_json", radios.toString())
            .putBoolean("update_available", updateAvailable)
            .putBoolean("update_notify_enabled", updateEnabled)
            .putInt("update_version_code", updateCode)
            .putString("update_version_name", update.optString("versionName", ""))
            .putString("update_apk_url", update.optString("apkUrl", ""))
            .putString("update_message", update.optString("message", "Nova atualizacao disponivel"))
            .putBoolean("home_popup_enabled", firstMessage != null)
            .putString("home_popup_title", firstMessage?.optString("title", "Mensagem importante") ?: "")
            .putString("home_popup_message", firstMessage?.optString("text", "") ?: "")
            .putBoolean("bell_message_enabled", firstBellMessage != null)
            .putString("bell_message_title", firstBellMessage?.optString("title", "Notificacao") ?: "")
            .putString("bell_message_text", firstBellMessage?.optString("text", "") ?: "")
            .putBoolean("expiry_message_enabled", firstExpiryMessage != null)
            .putInt("expiry_message_days", firstExpiryMessage.messageDays())
            .putString("expiry_message_title", firstExpiryMessage?.optString("title", "Vencimento do acesso") ?: "")
            .putString("expiry_message_text", firstExpiryMessage?.optString("text", "") ?: "")
            .putString("expiry_message_delivery", firstExpiryMessage?.optString("delivery", "Popup na Home") ?: "")
            .putString("panel_servers_json", servers.toString())
            .remove("epg_xmltv_url")
            .apply()
        // The remote PIN is copied into the user settings only when it is non-blank and the client
        // has not set its own PIN override; otherwise the existing local PIN stays.
        if (parentalPin.isNotBlank() && !context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE).getBoolean("client_parental_pin_override", false)) {
            context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
                .edit()
                .putString("parental_pin", parentalPin)
                .apply()
        }
        val settingsPrefs = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
        // The panel theme applies only until the user picks one by hand.
        if (!settingsPrefs.getBoolean("app_theme_manual", false)) {
            val defaultTheme = settings.optString("defaultTheme", "Verde Neon Garbevan")
            settingsPrefs.edit().putString(
                "app_theme",
                appThemeFor(defaultTheme)
            ).apply()
        }
        val loginPrefs = context.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE)
        val loginEditor = loginPrefs.edit()
        // The server in use is read from "auto_server", falling back to "server", and normalized
        // the same way as the panel names so that the comparison below matches.
        val activeServer = ServerRegistry.normalizeServerName(
            loginPrefs.getString("auto_server", loginPrefs.getString("server", "")).orEmpty()
        )
        // Entries without an object, a name or any non-blank DNS are skipped. The active server's
        // URL is written only when none is stored yet, so the URL in use is not replaced; every
        // other server gets the panel URL.
        for (i in 0 until servers.length()) {
            val item = servers.optJSONObject(i) ?: continue
            val name = ServerRegistry.normalizeServerName(item.optString("name", ""))
            // Takes the first non-blank entry of the "dns" array; a missing array gives "".
            val dns = item.optJSONArray("dns").firstDns()
            if (name.isBlank() || dns.isBlank()) continue
            val existingDns = loginPrefs.getString("${name}_url", "").orEmpty()
            if (name != activeServer || existingDns.isBlank()) {
                loginEditor.putString("${name}_url", normalizeUrl(dns))
            }
        }
        loginEditor.apply()
        val internalPrefs = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE)
        // The client_compat_override flag blocks both the active compat values and the derived
        // stream_format.
        if (!internalPrefs.getBoolean("client_compat_override", false)) {
            internalPrefs.edit()
                .putString("compat_mode", compatMode)
                .putString("compat_user_agent", compatUserAgent)
                .putString("compat_stream_format", compatFormat)
                .putInt("compat_failover_seconds", compatFailover)
                .apply()
            // HLS/M3U8 is checked before TS/MPEG, so "M3U8 TS" maps to "hls" and "MPEG-TS" to
            // "mpeg"; the default "Auto", or a disabled compat mode, gives "auto".
            settingsPrefs.edit().putString(
                "stream_format",
                when {
                    !compatModeEnabled -> "auto"
                    compatFormat.contains("HLS", true) || compatFormat.contains("M3U8", true) -> "hls"
                    compatFormat.contains("TS", true) || compatFormat.contains("MPEG", true) -> "mpeg"
                    else -> "auto"
                }
            ).apply()
        }
        // The VPN policy is saved through VpnAutoManager only when the client has not overridden
        // it.
        if (!internalPrefs.getBoolean("client_vpn_override", false)) {
            VpnAutoManager.savePolicy(context, vpnMode, vpnDisconnectMinutes)
        }
    }

    /**
     * Returns the first value that is non-blank after trimming, tried in key order, so the earlier
     * aliases win; if every key is missing or blank the result is "".
     */
    private fun JSONObject.firstText(vararg keys: String): String {
        for (key in keys) {
            val value = optString(key, "").trim()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * "active" decides when present, and "ativo" is consulted only as its default, which is itself
     * true. So {"ativo":"0"} is dropped and {"active":1,"ativo":false} is kept.
     */
    private fun activePlans(plans: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (panelBool(plan, "active", panelBool(plan, "ativo", true))) out.put(plan)
        }
        return out
    }

    /**
     * Messages count as active unless "active" is false, and expiry messages are excluded. The
     * first match on either a "Popup" delivery or an "Importante" category, both case-insensitive,
     * wins in array order.
     */
    private fun firstActiveMessage(messages: JSONArray): JSONObject? {
        for (i in 0 until messages.length()) {
            val message = messages.optJSONObject(i) ?: continue
            if (!message.optBoolean("active", true)) continue
            if (message.isExpiryMessage()) continue
            if (message.optString("delivery", "").contains("Popup", true) ||
                message.optString("category", "").contains("Importante", true)
            ) return message
        }
        return null
    }

    /**
     * Same active and non-expiry filter; a delivery that contains "Sininho" in any letter case
     * selects the message.
     */
    private fun firstActiveBellMessage(messages: JSONArray): JSONObject? {
        for (i in 0 until messages.length()) {
            val message = messages.optJSONObject(i) ?: continue
            if (!message.optBoolean("active", true)) continue
            if (message.isExpiryMessage()) continue
            val delivery = message.optString("delivery", "")
            if (delivery.contains("Sininho", true) || delivery.contains("sininho", true)) return message
        }
        return null
    }

    /**
     * Returns the first active message whose category marks it as an expiry message, whatever its
     * delivery.
     */
    private fun firstActiveExpiryMessage(messages: JSONArray): JSONObject? {
        for (i in 0 until messages.length()) {
            val message = messages.optJSONObject(i) ?: continue
            if (!message.optBoolean("active", true)) continue
            if (message.isExpiryMessage()) return message
        }
        return null
    }

    /**
     * A case-insensitive substring test, so any category containing "venc" qualifies.
     */
    private fun JSONObject.isExpiryMessage(): Boolean {
        return optString("category", "").contains("venc", true)
    }

    /**
     * Accepts a JSON number (truncated) or a numeric string; anything else, or a null receiver,
     * gives 0. The result is clamped, so " 7 " gives 7, 500 gives 365 and -3 gives 0.
     */
    private fun JSONObject?.messageDays(): Int {
        val raw = this?.opt("days") ?: return 0
        val days = when (raw) {
            is Number -> raw.toInt()
            else -> raw.toString().trim().toIntOrNull() ?: 0
        }
        return days.coerceIn(0, 365)
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(context: Context): Int {
        return runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                info.longVersionCode.toInt()
            } else {
                info.versionCode
            }
        }.getOrDefault(0)
    }

    /**
     * Trims each entry and returns the first non-blank one; a null or all-blank array gives "".
     */
    private fun org.json.JSONArray?.firstDns(): String {
        if (this == null) return ""
        for (i in 0 until length()) {
            val value = optString(i, "").trim()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * The app_theme of a panel theme name, also ThemeSettingsActivity's "Automatico". The first
     * matching word wins, so "Azul Dark" maps to "azul".
     */
    fun appThemeFor(defaultTheme: String): String = when {
        // When no word matches, as with the default "Verde Neon Garbevan", the result is
        // "garbevan".
        defaultTheme.contains("Azul", true) -> "azul"
        defaultTheme.contains("Vermelho", true) -> "vermelho"
        defaultTheme.contains("Dark", true) -> "dark"
        defaultTheme.contains("Claro", true) -> "light"
        defaultTheme.contains("Basico", true) -> "basico"
        else -> "garbevan"
    }

    /**
     * A missing key or JSON null gives the default. A number is true when its truncated value is
     * non-zero, so 0.5 is false. A string is true only if its trimmed lowercase form is in the
     * list, so "false" or "nao" give false rather than the default. Objects and arrays give the
     * default.
     */
    fun panelBool(source: JSONObject, key: String, defaultValue: Boolean = false): Boolean {
        if (!source.has(key) || source.isNull(key)) return defaultValue
        val value = source.opt(key)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase(Locale.ROOT) in listOf("true", "1", "sim", "visivel", "visível", "aparece", "ativo")
            else -> defaultValue
        }
    }

    fun normalizeUrl(value: String): String {
        val raw = value.trim()
        if (raw.isEmpty()) return ""
        val withScheme = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
        val parsed = withScheme.toHttpUrlOrNull() ?: return ""
        val normalized = parsed.toString()
        return if (normalized.endsWith("/")) normalized else "$normalized/"
    }
}
