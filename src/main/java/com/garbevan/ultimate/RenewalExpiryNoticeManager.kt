/*
 * Decides whether to show a renewal reminder dialog and, if it does, shows it once per day for
 * each account state. It reads the active server, user and expiry date from the login preferences
 * and skips trial and SOS access. It continues only when expiry is 3, 1 or 0 days away.
 * PixRenewalManager supplies the pending-confirmation flag, the status code and the status
 * message, and these pick the wording and the dialog's target. A key built from these values is
 * stored in a separate preferences file to suppress repeats, and dialogShowing blocks a second
 * dialog while one is open.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object RenewalExpiryNoticeManager {
    private const val PREFS_NAME = "garbevan_renewal_notice"
    /**
     * Set just before the dialog is shown and cleared only by its dismiss or cancel listener; it
     * is shared by every caller because this is an object.
     */
    private var dialogShowing = false

    fun showIfNeeded(activity: Activity): Boolean {
        if (dialogShowing || activity.isFinishing || activity.isDestroyed || PanelMessageManager.isDialogShowing()) return false

        val provider = activity
            .getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
            .let { prefs ->
                val accessType = prefs.getString("access_type", "").orEmpty().lowercase(Locale.ROOT)
                // These returns exit showIfNeeded itself from inside the inline let, so no
                // NoticeContext is built.
                if (accessType == "trial" || accessType == "sos") return false

                val server = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
                val user = prefs.getString("${server}_user", "").orEmpty()
                if (server.isBlank() || user.isBlank()) return false

                // The server-specific expiry is used first, and the generic account_expire only
                // when that is blank.
                val expire = prefs.getString("${server}_expire", "").orEmpty()
                    .ifBlank { prefs.getString("account_expire", "").orEmpty() }
                val expiryDate = parseDate(expire) ?: return false
                // For example, if today is the 10th and expiry is the 13th, this gives 3. Dates
                // already past give negative values, which the next check rejects.
                val daysUntilExpiry = ChronoUnit.DAYS.between(LocalDate.now(), expiryDate).toInt()
                if (daysUntilExpiry !in setOf(3, 1, 0)) return false

                NoticeContext(server, user, expiryDate, daysUntilExpiry, PixRenewalManager(activity))
            }
        val pendingConfirmation = provider.manager.hasAwaitingConfirmation()
        val statusCode = provider.manager.cachedStatusCode()
        // The same notice is shown at most once per day for a given account state.
        val noticeKey = listOf(
            provider.server,
            provider.user,
            provider.expiryDate,
            provider.daysUntilExpiry,
            statusCode,
            LocalDate.now().toString()
        ).joinToString("|")
        val lastNotice = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("last_notice", "")
        if (lastNotice == noticeKey) return false
        // The key is saved before the dialog is built, so a second call on the same day is
        // rejected even if this dialog is closed at once.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("last_notice", noticeKey)
            .apply()

        // Pending confirmation takes precedence over the day-based wording.
        val title = if (pendingConfirmation) {
            "Renovação aguardando confirmação"
        } else if (provider.daysUntilExpiry == 0) {
            "Seu plano vence hoje"
        } else {
            "Seu plano está próximo do vencimento"
        }
        val message = if (pendingConfirmation) {
            provider.manager.cachedStatusMessage().ifBlank {
                "Seu pagamento foi informado. Envie o comprovante pelo WhatsApp para concluirmos a confirmação."
            }
        } else {
            // The singular form is used only when exactly one day remains.
            val remainingText = if (provider.daysUntilExpiry == 1) "dia" else "dias"
            if (provider.daysUntilExpiry == 0) {
                "Renove seu acesso para continuar utilizando normalmente."
            } else {
                "Seu acesso vence em ${provider.daysUntilExpiry} $remainingText. Renove para continuar utilizando normalmente."
            }
        }
        val positiveText = if (pendingConfirmation) "VER STATUS" else "VER PLANOS"
        dialogShowing = true
        val dialog = GarbevanMessageDialog.show(
            activity,
            title,
            message,
            positiveText,
            "ENTENDI",
            {
                activity.startActivity(
                    Intent(activity, PixRenewalActivity::class.java)
                        .putExtra("show_status", pendingConfirmation)
                )
            }
        )
        // Both listeners reset the flag so that a later call can show a new notice.
        dialog.setOnDismissListener { dialogShowing = false }
        dialog.setOnCancelListener { dialogShowing = false }
        return true
    }

    private fun parseDate(value: String): LocalDate? {
        val clean = value.trim()
        // "--" and "0" are treated as having no expiry date.
        if (clean.isBlank() || clean == "--" || clean == "0") return null
        // Purely numeric values above this threshold are treated as epoch seconds.
        if (clean.all { it.isDigit() }) {
            val number = clean.toLongOrNull() ?: return null
            // For example, "1700000000" is read as epoch seconds in the system zone. Smaller
            // all-digit values fall through to the patterns below.
            if (number > 1_000_000_000L) {
                return java.time.Instant.ofEpochSecond(number)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
            }
        }
        // The patterns are tried in order, and the first successful parse wins. Only the first ten
        // characters are tried, so any trailing text beyond them is ignored.
        listOf(
            DateTimeFormatter.ofPattern("d/M/uuuu"),
            DateTimeFormatter.ofPattern("uuuu-M-d"),
            DateTimeFormatter.ofPattern("d-M-uuuu")
        ).forEach { formatter ->
            runCatching { LocalDate.parse(clean.take(10), formatter) }
                .getOrNull()
                ?.let { return it }
        }
        // This is the last resort for a full ISO-8601 instant. Anything else yields null, and no
        // notice is shown.
        return runCatching { Instant.parse(clean).atZone(ZoneId.systemDefault()).toLocalDate() }
            .getOrNull()
    }

    private data class NoticeContext(
        val server: String,
        val user: String,
        val expiryDate: LocalDate,
        val daysUntilExpiry: Int,
        val manager: PixRenewalManager
    )
}
