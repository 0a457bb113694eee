package com.garbevan.ultimate

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PanelMessageManager {

    private var dialogShowing = false

    fun isDialogShowing(): Boolean = dialogShowing

    fun hasNewerAppUpdate(context: Context): Boolean {
        val panelPrefs = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        if (!panelPrefs.getBoolean("update_available", false)) return false

        val remoteVersion = panelPrefs.getInt("update_version_code", 0)
        val installedVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }.getOrDefault(0)

        if (!AppUpdatePolicy.isNewer(remoteVersion, installedVersion)) {
            // Clearing the flag lets later calls stop at the first check. If the package lookup
            // fails, the installed version counts as 0.
            panelPrefs.edit().putBoolean("update_available", false).apply()
            return false
        }

        return true
    }

    fun showHomeMessageIfNeeded(
        context: Context,
        onChanged: (() -> Unit)? = null
    ): Boolean {
        val payload = homePayload(context) ?: return false
        val state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        // The flag is shared with the bell dialog, so only one message dialog is open at a time.
        if (state.getString(ACK_HOME, "") == payload.signature || dialogShowing) return false
        // Confirm, close and cancel each reset the flag. Any new exit path must reset it too.
        dialogShowing = true
        GarbevanMessageDialog.show(
            context,
            payload.title,
            payload.message,
            "ENTENDI",
            "FECHAR",
            {
                // Confirming acknowledges this signature so the message is not shown again.
                state.edit().putString(ACK_HOME, payload.signature).apply()
                dialogShowing = false
                onChanged?.invoke()
            },
            {
                dialogShowing = false
                onChanged?.invoke()
            }
        ).setOnCancelListener {
            dialogShowing = false
            onChanged?.invoke()
        }
        return true
    }

    fun showBellMessageIfNeeded(
        context: Context,
        onChanged: (() -> Unit)? = null
    ): Boolean {
        val payload = bellPayload(context) ?: return false
        val state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        if (state.getString(ACK_BELL, "") == payload.signature || dialogShowing) return false
        dialogShowing = true
        GarbevanMessageDialog.show(
            context,
            payload.title,
            payload.message,
            "ENTENDI",
            "FECHAR",
            {
                // Confirming acknowledges this signature so the message is not shown again.
                state.edit().putString(ACK_BELL, payload.signature).apply()
                dialogShowing = false
                onChanged?.invoke()
            },
            {
                dialogShowing = false
                onChanged?.invoke()
            }
        ).setOnCancelListener {
            dialogShowing = false
            onChanged?.invoke()
        }
        return true
    }

    fun unreadCount(context: Context): Int {
        val state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        var count = 0
        // Each source adds at most one to the count.
        if (hasNewerAppUpdate(context)) count++
        homePayload(context)?.let { payload ->
            if (state.getString(ACK_HOME, "") != payload.signature) count++
        }
        bellPayload(context)?.let { payload ->
            if (state.getString(ACK_BELL, "") != payload.signature) count++
        }
        count += SystemHealthAlertManager.unreadCount(context)
        return count
    }

    private fun homePayload(context: Context): MessagePayload? {
        val panelPrefs = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        val manualEnabled = panelPrefs.getBoolean("home_popup_enabled", false)
        val title = panelPrefs.getString("home_popup_title", "Mensagem importante").orEmpty()
        val message = panelPrefs.getString("home_popup_message", "").orEmpty().trim()
        val expiry = expiryPayload(context, forPopup = true)

        // An enabled manual message with blank text still yields a payload, using the fallback
        // text.
        if (!manualEnabled && expiry == null) return null
        val parts = listOfNotNull(
            expiry?.message,
            message.takeIf { manualEnabled && it.isNotBlank() }
        )
        val signatureBase = listOfNotNull(
            expiry?.signature,
            "$title|$message".takeIf { manualEnabled }
        ).joinToString("|")
        return MessagePayload(
            title = expiry?.title ?: title.ifBlank { "Mensagem importante" },
            message = parts.joinToString("\n\n").ifBlank { "Consulte as informacoes da sua conta." },
            signature = signatureBase
        )
    }

    private fun bellPayload(context: Context): MessagePayload? {
        val panelPrefs = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        val manualEnabled = panelPrefs.getBoolean("bell_message_enabled", false)
        val title = panelPrefs.getString("bell_message_title", "Notificacao").orEmpty().ifBlank { "Notificacao" }
        val message = panelPrefs.getString("bell_message_text", "").orEmpty().trim()
        val expiry = expiryPayload(context, forPopup = false)

        if (!manualEnabled && expiry == null) return null
        val parts = listOfNotNull(
            expiry?.message,
            message.takeIf { manualEnabled && it.isNotBlank() }
        )
        val signatureBase = listOfNotNull(
            expiry?.signature,
            "$title|$message".takeIf { manualEnabled }
        ).joinToString("|")
        return MessagePayload(
            title = expiry?.title ?: title,
            message = parts.joinToString("\n\n").ifBlank { "Nenhuma notificacao no momento." },
            signature = signatureBase
        )
    }

    private fun expiryPayload(context: Context, forPopup: Boolean): MessagePayload? {
        val panelPrefs = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        if (!panelPrefs.getBoolean("expiry_message_enabled", false)) return null

        val delivery = panelPrefs.getString("expiry_message_delivery", "Popup na Home").orEmpty()
        // This is a substring match, so a delivery value containing both words enables both the
        // popup and the bell.
        val deliveryAllowsChannel = if (forPopup) {
            delivery.contains("popup", ignoreCase = true)
        } else {
            delivery.contains("sininho", ignoreCase = true)
        }
        if (!deliveryAllowsChannel) return null

        // Out-of-range settings are clamped, so 1000 becomes 365 and -5 becomes 0.
        val daysBefore = panelPrefs.getInt("expiry_message_days", 0).coerceIn(0, 365)
        val expire = accountExpire(context)
        val expiresAt = parseExpiry(expire) ?: return null
        val daysLeft = daysUntil(expiresAt)
        // Shows only from daysBefore days ahead through the expiry day itself. With daysBefore 0
        // it appears only on the day of expiry, and never after expiry.
        if (daysLeft !in 0..daysBefore) return null

        val expireLabel = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(expiresAt)
        val title = panelPrefs.getString("expiry_message_title", "Vencimento do acesso")
            .orEmpty()
            .ifBlank { "Vencimento do acesso" }
        val template = panelPrefs.getString("expiry_message_text", "").orEmpty().trim()
        val fallback = if (daysLeft == 0) {
            "Seu acesso vence hoje ($expireLabel)."
        } else {
            "Seu acesso vence em $expireLabel. Faltam $daysLeft dias."
        }
        val message = template
            .replace("{dias}", daysLeft.toString(), ignoreCase = true)
            .replace("{vencimento}", expireLabel, ignoreCase = true)
            .ifBlank { fallback }

        return MessagePayload(
            title = title,
            message = message,
            signature = listOf("expiry", expire, title, template, delivery, daysBefore).joinToString("|")
        )
    }

    private fun parseExpiry(raw: String): Date? {
        val value = raw.trim()
        if (value.isBlank()) return null
        value.toLongOrNull()?.let { epoch ->
            val millis = if (epoch < 100_000_000_000L) epoch * 1000L else epoch
            if (millis > 0L) return Date(millis)
        }

        // Longer patterns come first because parse accepts a matching prefix and ignores the rest.
        // "yyyy-MM-dd" placed first would drop the time part of a full timestamp.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy"
        )
        for (pattern in patterns) {
            val parsed = runCatching {
                // Non-lenient parsing rejects out-of-range fields such as month 13. Parse failures
                // are turned into null here, and the next pattern is tried.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    private fun daysUntil(expiry: Date): Int {
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val expDay = Calendar.getInstance().apply {
            time = expiry
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Both ends are truncated to local midnight, so an expiry three days ahead gives
        // 259_200_000 / 86_400_000 = 3. A past expiry gives a negative count.
        return ((expDay.timeInMillis - today.timeInMillis) / 86_400_000L).toInt()
    }

    private fun accountExpire(context: Context): String {
        val loginPrefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val accessType = loginPrefs.getString("access_type", "").orEmpty()
        if (accessType.equals("trial", ignoreCase = true)) {
            return TrialRenewalManager.displayExpiration(context)
        }
        val server = loginPrefs.getString("server", "").orEmpty()
        // A per-server expiry takes precedence over the generic account_expire.
        val perServerExpire = loginPrefs.getString("${ServerRegistry.normalizeServerName(server)}_expire", "").orEmpty()
        val expire = perServerExpire.ifBlank { loginPrefs.getString("account_expire", "").orEmpty() }.trim()
        // Placeholder values count as no date, which makes expiryPayload return null.
        return if (expire.isBlank() || expire == "--" || expire.contains("indispon", true)) "" else expire
    }

    private data class MessagePayload(
        val title: String,
        val message: String,
        val signature: String
    )

    private const val STATE_PREFS = "garbevan_message_state"
    private const val ACK_HOME = "ack_home_message"
    private const val ACK_BELL = "ack_bell_message"
}
