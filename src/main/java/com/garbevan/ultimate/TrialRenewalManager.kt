/*
 * Checks whether a trial login has been extended at the provider and, if so, promotes the local
 * account. refreshFromProvider reads the saved server and credentials. validateDns then tries the
 * server URLs one by one, asynchronously, until a login returns an expiration.
 * observeProviderExpiration decides under CredentialSyncCoordinator's lock whether to promote, and
 * it records the provider date in the "garbevan_login" preferences. A promotion then links the
 * login through PanelDeviceReporter and re-checks access through RemoteAccessManager, while
 * promotionInFlight lets only one such sequence run at a time.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TrialRenewalManager {

    private const val LOGIN_PREFS = "garbevan_login"
    /**
     * The first provider expiration seen for this trial; it is written only while no baseline
     * exists and is removed by clearProviderExpiration.
     */
    private const val KEY_PROVIDER_BASELINE = "trial_provider_expires_at"
    /**
     * The latest provider expiration, rewritten on every verified observation and read by
     * displayExpiration.
     */
    private const val KEY_PROVIDER_EXPIRATION = "trial_provider_display_expires_at"
    /**
     * Claimed with compareAndSet before linking and released on every completion path, so
     * overlapping refreshes that reach promotion get false instead of linking twice.
     */
    private val promotionInFlight = AtomicBoolean(false)

    /**
     * Returns "" when the account is not a trial or no provider date is cached; otherwise it
     * returns the cached date as dd/MM/yyyy.
     */
    fun displayExpiration(context: Context): String {
        val prefs = context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        if (!prefs.getString("access_type", "").orEmpty().equals("trial", ignoreCase = true))
            return ""
        val cached = prefs.getLong(KEY_PROVIDER_EXPIRATION, 0L)
        return if (cached > 0L) formatExpiration(cached) else ""
    }

    /**
     * Only queues removals on the caller's editor, so the caller must still apply or commit it.
     */
    internal fun clearProviderExpiration(editor: SharedPreferences.Editor) {
        editor.remove(KEY_PROVIDER_BASELINE)
            .remove(KEY_PROVIDER_EXPIRATION)
    }

    /**
     * Calls onDone(false) at once for a non-trial account or missing server data; otherwise the
     * result arrives later from a network callback.
     */
    fun refreshFromProvider(context: Context, onDone: (Boolean) -> Unit = {}) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        if (!prefs.getString("access_type", "").orEmpty().equals("trial", ignoreCase = true)) {
            onDone(false)
            return
        }

        // auto_server takes precedence over server, and credentials are read from keys built from
        // the normalized name, such as "${server}_user".
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        val user = prefs.getString("${server}_user", "").orEmpty().trim()
        val pass = prefs.getString("${server}_pass", "").orEmpty()
        val urls = ServerRegistry.getServerUrls(appContext, server)
        if (server.isBlank() || user.isBlank() || pass.isBlank() || urls.isEmpty()) {
            onDone(false)
            return
        }

        validateDns(appContext, server, user, pass, urls, index = 0, onDone = onDone)
    }

    // Tries each server URL in turn until one returns a usable login with an expiration date.
    private fun validateDns(
        context: Context,
        server: String,
        user: String,
        pass: String,
        urls: List<String>,
        index: Int,
        onDone: (Boolean) -> Unit,
    ) {
        // Running past the last URL means every attempt failed, which ends the chain with false.
        if (index !in urls.indices) {
            onDone(false)
            return
        }

        // A URL that cannot build a client is skipped without making a request.
        val api = runCatching { RetrofitClient.createFast(urls[index]) }.getOrNull()
        if (api == null) {
            validateDns(context, server, user, pass, urls, index + 1, onDone)
            return
        }

        api.login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>,
            ) {
                val login = response.body()
                val providerExpiresAt = TrialRenewalPolicy.providerExpirationMillis(
                    login?.user_info?.exp_date
                )
                // Success needs an HTTP success, a usable auth and status, and a positive
                // expiration; any other response, like a transport failure, moves on to the next
                // URL.
                if (response.isSuccessful && isUsable(login) && providerExpiresAt > 0L) {
                    observeProviderExpiration(
                        context = context,
                        server = server,
                        user = user,
                        pass = pass,
                        providerExpiresAtMs = providerExpiresAt,
                        onDone = onDone,
                    )
                } else {
                    validateDns(context, server, user, pass, urls, index + 1, onDone)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, error: Throwable) {
                validateDns(context, server, user, pass, urls, index + 1, onDone)
            }
        })
    }

    private fun observeProviderExpiration(
        context: Context,
        server: String,
        user: String,
        pass: String,
        providerExpiresAtMs: Long,
        onDone: (Boolean) -> Unit,
    ) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        val normalizedServer = ServerRegistry.normalizeServerName(server)
        val providerExpiration = formatExpiration(providerExpiresAtMs)
        // The block's Boolean becomes shouldPromote, and both the checks and the writes happen
        // while the lock is held.
        val shouldPromote = CredentialSyncCoordinator.withLock {
            val accessType = prefs.getString("access_type", "").orEmpty()
            val currentServer = ServerRegistry.normalizeServerName(
                prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
            )
            // Gives up if the account stopped being a trial or the active server or credentials
            // changed after the request was sent, so a late response cannot write dates for
            // another login.
            if (!accessType.equals("trial", ignoreCase = true) ||
                normalizedServer.isBlank() || currentServer != normalizedServer ||
                prefs.getString("${currentServer}_user", "").orEmpty().trim() != user.trim() ||
                prefs.getString("${currentServer}_pass", "").orEmpty() != pass
            ) {
                return@withLock false
            }

            val localTrialExpiration = prefs.getLong("trial_expires_at", 0L)
            val previousProviderExpiration = prefs.getLong(KEY_PROVIDER_BASELINE, 0L)
            val promote = TrialRenewalPolicy.shouldPromoteToClient(
                accessType,
                localTrialExpiration,
                previousProviderExpiration,
                providerExpiresAtMs,
                System.currentTimeMillis(),
            )
            // The latest provider date is stored whether or not a promotion follows.
            prefs.edit()
                .putLong(KEY_PROVIDER_EXPIRATION, providerExpiresAtMs)
                .apply {
                    // The first provider expiration seen becomes the baseline for later comparisons.
                    if (previousProviderExpiration <= 0L) {
                        // On first sight with a promotion, the baseline keeps the old local trial
                        // date. For example, with a local date of day 7 and a provider date of day
                        // 37, the baseline becomes day 7 and trial_expires_at becomes day 37.
                        putLong(
                            KEY_PROVIDER_BASELINE,
                            if (promote) localTrialExpiration else providerExpiresAtMs,
                        )
                    }
                    // A promotion writes the provider date as the trial expiry and its formatted
                    // form for both the account and the server.
                    if (promote) {
                        putLong("trial_expires_at", providerExpiresAtMs)
                            .putString("account_expire", providerExpiration)
                            .putString("${normalizedServer}_expire", providerExpiration)
                    }
                }
                .apply()
            promote
        }
        // Also returns false when another promotion holds the flag, even though this call's
        // preference writes have already been applied.
        if (!shouldPromote || !promotionInFlight.compareAndSet(false, true)) {
            onDone(false)
            return
        }

        PanelDeviceReporter.sendLoginLinkIfReady(
            context = appContext,
            username = user,
            password = pass,
            server = normalizedServer,
            expirationDate = providerExpiration,
            isTrial = true,
        ) { linked ->
            if (!linked) {
                // Releasing the flag after a failed link lets a later refresh try again.
                promotionInFlight.set(false)
                onDone(false)
                return@sendLoginLinkIfReady
            }
            RemoteAccessManager.checkStatusAndApply(
                context = appContext,
                syncReason = "trial_renewed",
            ) {
                // The promotion counts only if the status check moved access_type away from trial,
                // and only then are both provider keys cleared; a still-trial account keeps its
                // baseline.
                val accessType = prefs.getString("access_type", "").orEmpty()
                val promoted = !accessType.equals("trial", ignoreCase = true)
                if (promoted) {
                    prefs.edit().apply { clearProviderExpiration(this) }.apply()
                }
                promotionInFlight.set(false)
                onDone(promoted)
            }
        }
    }

    /**
     * A null login gives null auth and status, which are passed on to the policy unchanged.
     */
    private fun isUsable(login: LoginResponse?): Boolean {
        val auth = login?.user_info?.auth
        val status = login?.user_info?.status
        return TrialRenewalPolicy.isProviderAccessUsable(auth, status)
    }

    private fun formatExpiration(expiresAtMs: Long): String {
        // Builds a new formatter on each call, using a fixed pt-BR day/month/year pattern in the
        // device's default time zone.
        return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(expiresAtMs))
    }
}
