/*
 * Detects when the selected content server stops answering and either recovers on another URL of
 * the same server or offers to move the user to an alternate server. The public entry points go
 * through checkCurrentServer, which refreshes the panel config and then has probeCurrentDns test
 * every stored URL of the current server at the same time. The first URL that answers is saved. If
 * none answers, showOfferIfAvailable shows a themed dialog. Accepting that dialog runs
 * validateAndSwitch, which tries the alternate's URLs one at a time, and then completeSwitch,
 * which saves, selects and reloads. The object-wide flags switching, promptVisible and
 * availabilityCheckRunning let only one check, prompt or switch proceed at a time across all
 * activities.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.lang.ref.WeakReference

/**
 * A single object, so its flags and prompt owner are shared by every activity that calls into it.
 */
object AlternativeServerManager {

    private const val TAG = "AlternativeServer"
    private const val PROMPT_PREFS = "garbevan_alternative_server"
    private const val LOGIN_PREFS = "garbevan_login"
    /**
     * Minimum gap of 90 seconds between two offers for the same current/alternate pair, compared
     * in showOfferDialog against a timestamp stored per pair.
     */
    private const val PROMPT_COOLDOWN_MS = 90_000L

    /**
     * Bound to the main looper, so the delayed verification runs on the UI thread, where lifecycle
     * checks and dialogs are valid.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from the first validateAndSwitch attempt until the switch completes or gives up. While
     * it is set, new checks and offers are ignored.
     */
    private var switching = false
    /**
     * Raised while a dialog is showing, or while a refresh runs before an offer. It blocks
     * overlapping prompts and is released by clearStalePrompt if its activity goes away.
     */
    private var promptVisible = false
    /**
     * True from checkCurrentServer until probeCurrentDns reaches a verdict, so repeated failures
     * do not start parallel probes.
     */
    private var availabilityCheckRunning = false
    /**
     * Weak, so keeping the prompt's activity here does not hold a destroyed activity in memory.
     */
    private var promptOwner: WeakReference<Activity>? = null

    /**
     * Releases promptVisible when the activity that raised it has been collected, is finishing or
     * is destroyed. Otherwise a prompt that can no longer be shown would block every later check
     * and offer.
     */
    private fun clearStalePrompt() {
        val owner = promptOwner?.get()
        if (promptVisible && (owner == null || owner.isFinishing || owner.isDestroyed)) {
            promptVisible = false
            promptOwner = null
        }
    }

    /**
     * Returns false when the name normalizes to blank or is not the selected server, so the caller
     * handles the failure itself. True means a check was started or one is already underway. A
     * recovered URL then leads to a reload prompt, and an exhausted probe leads to an offer that
     * ignores the cooldown.
     */
    fun handleContentFailure(activity: Activity, currentServerName: String): Boolean {
        val currentServer = ServerRegistry.normalizeServerName(currentServerName)
        if (currentServer.isBlank()) return false
        return checkCurrentServer(activity, currentServer, restartAfterDnsRecovery = true)
    }

    /**
     * A background check after the given delay, with negative delays clamped to zero. On recovery
     * it only stores the working URL, with no restart or dialog. Access types "sos" and "trial"
     * are skipped, and the stored type is lowercased with Locale.ROOT so the comparison does not
     * depend on the device language.
     */
    fun verifyActiveServerAfterDelay(activity: Activity, delayMs: Long = 12_000L) {
        mainHandler.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            val preferences = activity.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
            val accessType = preferences.getString("access_type", "")
                .orEmpty()
                .lowercase(Locale.ROOT)
            if (accessType == "sos" || accessType == "trial") return@postDelayed
            val currentServer = ServerRegistry.normalizeServerName(
                preferences.getString("server", "").orEmpty()
            )
            if (currentServer.isNotBlank()) {
                checkCurrentServer(activity, currentServer, restartAfterDnsRecovery = false)
            }
        }, delayMs.coerceAtLeast(0L))
    }

    /**
     * Returns true even when it starts nothing because a check, switch or prompt is already
     * active, since that failure is already being handled. availabilityCheckRunning is cleared
     * either by probeCurrentDns or by the early exit inside the refresh callback.
     */
    private fun checkCurrentServer(
        activity: Activity,
        currentServer: String,
        restartAfterDnsRecovery: Boolean
    ): Boolean {
        if (!isCurrentAccess(activity, currentServer)) return false
        clearStalePrompt()
        if (availabilityCheckRunning || switching || promptVisible) return true

        availabilityCheckRunning = true
        // The panel config is refreshed first so the URL list probed below is current.
        PanelConfigManager.refresh(activity) {
            // runOnUiThread keeps the remaining steps on the UI thread, whatever thread delivers
            // the refresh callback.
            activity.runOnUiThread {
                if (!isCurrentAccess(activity, currentServer)) {
                    availabilityCheckRunning = false
                    return@runOnUiThread
                }
                probeCurrentDns(activity, currentServer, restartAfterDnsRecovery)
            }
        }
        return true
    }

    /**
     * Per-server credentials take priority over the generic "user" and "pass" keys. The URL list
     * is normalized, cleared of blanks and deduplicated, so each address is probed once.
     */
    private fun probeCurrentDns(
        activity: Activity,
        currentServer: String,
        restartAfterDnsRecovery: Boolean
    ) {
        val preferences = activity.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        val user = preferences.getString("${currentServer}_user", "").orEmpty()
            .ifBlank { preferences.getString("user", "").orEmpty() }
        val pass = preferences.getString("${currentServer}_pass", "").orEmpty()
            .ifBlank { preferences.getString("pass", "").orEmpty() }
        val oldUrl = PanelConfigManager.normalizeUrl(
            preferences.getString("${currentServer}_url", "").orEmpty()
        )
        val dnsUrls = ServerRegistry.getServerUrls(activity, currentServer)
            .map(PanelConfigManager::normalizeUrl)
            .filter { it.isNotBlank() }
            .distinct()
        // Without credentials or any URL, nothing can be probed, so the code goes straight to the
        // offer.
        if (user.isBlank() || pass.isBlank() || dnsUrls.isEmpty()) {
            availabilityCheckRunning = false
            showOfferIfAvailable(activity, currentServer, ignoreCooldown = restartAfterDnsRecovery)
            return
        }

        // remaining counts probes that have not yet reported, and accepted makes only the first
        // decisive result act. Example with three URLs: two failures take remaining from 3 to 1. A
        // success from the third saves that URL, while a third failure takes remaining to 0 and
        // shows the offer. If the second URL succeeds, any later results are ignored.
        var remaining = dnsUrls.size
        var accepted = false
        // Every result passes through the UI thread, so remaining and accepted are only changed
        // there.
        fun finish(workingUrl: String?) {
            activity.runOnUiThread {
                if (accepted) return@runOnUiThread
                // The user picked another server while the probes ran, so the check ends quietly.
                if (!isCurrentAccess(activity, currentServer)) {
                    accepted = true
                    availabilityCheckRunning = false
                    return@runOnUiThread
                }
                if (!workingUrl.isNullOrBlank()) {
                    accepted = true
                    availabilityCheckRunning = false
                    // The working URL replaces the stored one for this server, so later requests
                    // use it.
                    preferences.edit().putString("${currentServer}_url", workingUrl).apply()
                    // The home screen is reopened in sync mode. Other screens get a dialog whose
                    // text depends on whether the working URL equals the previously stored one,
                    // compared ignoring case.
                    if (restartAfterDnsRecovery) {
                        if (activity is UltimateHomeActivity) {
                            Toast.makeText(activity, "Conexão restaurada.", Toast.LENGTH_SHORT).show()
                            openSynchronizedHome(activity, currentServer)
                        } else showThemedDialog(
                            activity = activity,
                            title = "Conexão restaurada",
                            message = if (workingUrl.equals(oldUrl, ignoreCase = true)) {
                                "O servidor voltou a responder. Tente carregar novamente."
                            } else {
                                "O conteúdo respondeu em outro DNS. Tente carregar novamente."
                            },
                            positiveText = "TENTAR NOVAMENTE",
                            negativeText = "FECHAR"
                        ) {
                            // The selected server is checked again on click, since the dialog may
                            // stay open while the selection changes.
                            if (!isCurrentAccess(activity, currentServer)) return@showThemedDialog
                            reloadCatalog(activity)
                        }
                    }
                } else {
                    remaining--
                    if (remaining <= 0) {
                        accepted = true
                        availabilityCheckRunning = false
                        showOfferIfAvailable(activity, currentServer, ignoreCooldown = restartAfterDnsRecovery)
                    }
                }
            }
        }

        // All URLs are probed together. The call matches the screen: VOD categories in
        // MoviesActivity, series categories in SeriesStreamingActivity, live categories elsewhere.
        dnsUrls.forEach { url ->
            val call = runCatching {
                val service = RetrofitClient.createFast(url)
                when (activity) {
                    is MoviesActivity -> service.getVodCategories(user, pass)
                    is SeriesStreamingActivity -> service.getSeriesCategories(user, pass)
                    else -> service.getLiveCategories(user, pass)
                }
            }.getOrNull()
            // An exception while building the service or call counts as a failed URL, so remaining
            // still reaches zero.
            if (call == null) {
                finish(null)
                return@forEach
            }
            call.enqueue(object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    // A URL passes only on an HTTP success with a non-empty category list. An
                    // empty or missing body counts as a failure.
                    val passed = response.isSuccessful && !(response.body().orEmpty().isEmpty())
                    finish(if (passed) url else null)
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    finish(null)
                }
            })
        }
    }

    /**
     * Reads "server", and uses "auto_server" only when the "server" key is absent. A stored empty
     * "server" does not fall back. The caller must pass an already normalized name, since only the
     * stored value is normalized here.
     */
    private fun isCurrentAccess(activity: Activity, server: String): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val preferences = activity.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        val selectedServer = preferences.getString(
            "server",
            preferences.getString("auto_server", "")
        ).orEmpty()
        return ServerRegistry.normalizeServerName(selectedServer) == server
    }

    /**
     * Returns false when no prompt can start. Returns true when a dialog was shown, is pending
     * behind a config refresh, or was held back by the cooldown.
     */
    fun showOfferIfAvailable(
        activity: Activity,
        currentServerName: String,
        ignoreCooldown: Boolean = false
    ): Boolean {
        clearStalePrompt()
        if (activity.isFinishing || activity.isDestroyed || promptVisible || switching) return false
        val currentServer = ServerRegistry.normalizeServerName(currentServerName)
        if (!isCurrentAccess(activity, currentServer)) return false
        val alternate = ServerRegistry.getAlternateServer(activity, currentServer)
        if (alternate == null) {
            // Refresh the panel config before reporting that no alternate server exists.
            promptVisible = true
            promptOwner = WeakReference(activity)
            PanelConfigManager.refresh(activity) {
                activity.runOnUiThread {
                    // Cleared before either dialog is built, because showThemedDialog raises it
                    // again itself.
                    promptVisible = false
                    if (!isCurrentAccess(activity, currentServer)) return@runOnUiThread
                    ServerRegistry.getAlternateServer(activity, currentServer)?.let { refreshedAlternate ->
                        showOfferDialog(activity, currentServer, refreshedAlternate, ignoreCooldown)
                    } ?: showUnavailableDialog(activity, currentServer)
                }
            }
            return true
        }
        return showOfferDialog(activity, currentServer, alternate, ignoreCooldown)
    }

    private fun showOfferDialog(
        activity: Activity,
        currentServer: String,
        alternate: IptvServer,
        ignoreCooldown: Boolean
    ): Boolean {
        // The cooldown key pairs the current server with the alternate's id. Example: with no
        // stored value, lastPrompt is 0 and the dialog shows. If it was shown 30,000 ms ago,
        // 30,000 < 90,000, so the call returns true without a dialog. The timestamp is written
        // before the dialog is built.
        val preferences = activity.getSharedPreferences(PROMPT_PREFS, Context.MODE_PRIVATE)
        val key = "prompt_${currentServer}_${alternate.id}"
        val lastPrompt = preferences.getLong(key, 0L)
        if (!ignoreCooldown && System.currentTimeMillis() - lastPrompt < PROMPT_COOLDOWN_MS) {
            return true
        }
        preferences.edit().putLong(key, System.currentTimeMillis()).apply()
        showThemedDialog(
            activity = activity,
            title = "Servidor temporariamente indisponível",
            message = "As conexões disponíveis de $currentServer foram testadas sem sucesso.\n\n" +
                "Deseja trocar para ${alternate.name}? O mesmo usuário e senha serão usados. " +
                "As categorias poderão ser diferentes.",
            positiveText = "TROCAR SERVIDOR",
            negativeText = "PERMANECER"
        ) {
            // Validation starts at URL index 0, which is where switching is raised.
            validateAndSwitch(activity, currentServer, alternate, 0)
        }
        return true
    }

    /**
     * Offered when even a fresh config lists no alternate. Retrying reruns the whole check with
     * the cooldown ignored.
     */
    private fun showUnavailableDialog(activity: Activity, currentServer: String) {
        showThemedDialog(
            activity = activity,
            title = "Conexão indisponível",
            message = "As conexões disponíveis de $currentServer foram testadas. Nenhum servidor alternativo foi configurado para este acesso.",
            positiveText = "TENTAR NOVAMENTE",
            negativeText = "VOLTAR"
        ) {
            checkCurrentServer(activity, currentServer, restartAfterDnsRecovery = true)
        }
    }

    /**
     * Builds the dialog in code from the current palette. The local dp converts
     * density-independent units: at density 2.0, dp(28) is 56 px.
     */
    private fun showThemedDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        onPositive: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            promptVisible = false
            return
        }
        val palette = GarbevanTheme.current(activity)
        fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

        // Width is capped at 640 dp, leaving 18 dp per side on narrow screens. Example at density
        // 2.0 on a 1920 px wide screen: min(1280, 1920 − 72) = 1280 px.
        val contentWidth = minOf(
            dp(640),
            activity.resources.displayMetrics.widthPixels - dp(36)
        )
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(24), dp(28), dp(22))
            layoutParams = ViewGroup.LayoutParams(
                contentWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = themedBackground(palette.panel, palette.focus, 2, activity)
        }
        content.addView(TextView(activity).apply {
            text = title
            textSize = 23f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.color(palette.text))
        })
        content.addView(TextView(activity).apply {
            text = message
            textSize = 17f
            setLineSpacing(0f, 1.12f)
            setTextColor(palette.color(palette.mutedText))
            setPadding(0, dp(14), 0, dp(20))
        })

        val changeButton = themedButton(activity, positiveText, palette)
        val stayButton = themedButton(activity, negativeText, palette)
        // Links the buttons for left/right D-pad movement. This relies on the ids that
        // themedButton generates.
        changeButton.nextFocusRightId = stayButton.id
        stayButton.nextFocusLeftId = changeButton.id

        val buttonRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Equal weights split the row between the two buttons, with a 10 dp gap after the first.
        buttonRow.addView(
            changeButton,
            LinearLayout.LayoutParams(0, dp(50), 1f).apply {
                marginEnd = dp(10)
            }
        )
        buttonRow.addView(
            stayButton,
            LinearLayout.LayoutParams(0, dp(50), 1f)
        )
        content.addView(buttonRow)

        // Raised before show. It is cleared by the dismiss listener, the positive click, a
        // failed show, or once its activity is gone.
        promptVisible = true
        promptOwner = WeakReference(activity)
        val dialog = AlertDialog.Builder(activity)
            .setView(content)
            .create()

        // The dismiss listener is detached first, so this dialog's dismissal does not touch
        // promptVisible after onPositive runs; onPositive may open a new prompt that raises it
        // again. The callback runs only while the activity is alive.
        changeButton.setOnClickListener {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            promptVisible = false
            if (!activity.isFinishing && !activity.isDestroyed) onPositive()
        }
        stayButton.setOnClickListener { dialog.dismiss() }
        // Covers the negative button, back presses and any other dismissal.
        dialog.setOnDismissListener { promptVisible = false }
        // A transparent window lets the rounded drawable show. Focusing the positive button lets a
        // remote control act at once.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            changeButton.requestFocus()
        }
        // show throws BadTokenException when the activity's window can no longer host a dialog.
        // The flag is reset so later prompts are not blocked.
        try {
            dialog.show()
        } catch (error: WindowManager.BadTokenException) {
            promptVisible = false
            Log.w(TAG, "Janela do aviso indisponível", error)
        }
    }

    /**
     * Each button gets a generated id so the focus links work. On focus it switches to the focus
     * fill, a 3 dp focus stroke and bold text, and it reverts when focus leaves.
     */
    private fun themedButton(
        activity: Activity,
        label: String,
        palette: GarbevanPalette
    ): Button = Button(activity).apply {
        id = View.generateViewId()
        text = label
        textSize = 15f
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = true
        setTextColor(palette.color(palette.text))
        background = themedBackground(palette.card, palette.cardStroke, 1, activity)
        setOnFocusChangeListener { view, hasFocus ->
            view.background = themedBackground(
                if (hasFocus) palette.focusFill else palette.card,
                if (hasFocus) palette.focus else palette.cardStroke,
                if (hasFocus) 3 else 1,
                activity
            )
            typeface = if (hasFocus) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Colors arrive as strings and go through Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse. Corners are rounded by 8 dp.
     */
    private fun themedBackground(
        color: String,
        stroke: String,
        strokeDp: Int,
        activity: Activity
    ): GradientDrawable {
        fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
        return GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(Color.parseColor(color))
            setStroke(dp(strokeDp), Color.parseColor(stroke))
        }
    }

    /**
     * Tries the alternate's URLs one at a time, starting at dnsIndex. Each attempt needs a login
     * with auth == 1. Outside the home screen it also needs a non-empty category list for the
     * current screen. Any failure recurses with the next index. Example with two URLs: index 0
     * fails, index 1 fails, and index 2 falls outside 0..1, so a toast ends the attempt.
     */
    private fun validateAndSwitch(
        activity: Activity,
        currentServer: String,
        alternate: IptvServer,
        dnsIndex: Int
    ) {
        if (!isCurrentAccess(activity, currentServer)) {
            switching = false
            return
        }
        // Raised only on the first attempt. Recursive attempts keep it set.
        if (dnsIndex == 0) {
            switching = true
            Toast.makeText(activity, "Validando servidor alternativo...", Toast.LENGTH_SHORT).show()
        }
        val preferences = activity.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
        // The current server's credentials are reused on the alternate.
        val user = preferences.getString("${currentServer}_user", "").orEmpty()
            .ifBlank { preferences.getString("user", "").orEmpty() }
        val pass = preferences.getString("${currentServer}_pass", "").orEmpty()
            .ifBlank { preferences.getString("pass", "").orEmpty() }
        val dnsUrls = alternate.urls.map(PanelConfigManager::normalizeUrl)
            .filter { it.isNotBlank() }
            .distinct()
        // Also ends the attempt at index 0 when the alternate has no usable URL.
        if (user.isBlank() || pass.isBlank() || dnsIndex !in dnsUrls.indices) {
            switching = false
            Toast.makeText(
                activity,
                "O servidor alternativo não conseguiu abrir este conteúdo.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val url = dnsUrls[dnsIndex]
        val call = runCatching {
            RetrofitClient.createFast(url).login(user, pass)
        }.getOrNull()
        // If building the call throws, that URL is skipped.
        if (call == null) {
            validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
            return
        }
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // The selection changed while the login ran, so the attempt stops.
                if (!isCurrentAccess(activity, currentServer)) {
                    switching = false
                    return
                }
                val loginResponse = response.body()
                val authenticated = response.isSuccessful && loginResponse?.user_info?.auth == 1
                if (!authenticated) {
                    validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
                    return
                }
                // On the home screen a successful login is enough, because that screen resyncs
                // after the switch.
                if (activity is UltimateHomeActivity) {
                    completeSwitch(activity, alternate, url, user, pass, loginResponse)
                    return
                }
                val contentCall = runCatching {
                    val service = RetrofitClient.createFast(url)
                    when (activity) {
                        is MoviesActivity -> service.getVodCategories(user, pass)
                        is SeriesStreamingActivity -> service.getSeriesCategories(user, pass)
                        else -> service.getLiveCategories(user, pass)
                    }
                }.getOrNull()
                if (contentCall == null) {
                    validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
                    return
                }
                contentCall.enqueue(object : Callback<List<Category>> {
                    override fun onResponse(
                        call: Call<List<Category>>,
                        response: Response<List<Category>>
                    ) {
                        if (!isCurrentAccess(activity, currentServer)) {
                            switching = false
                            return
                        }
                        val categories = response.body().orEmpty()
                        if (response.isSuccessful && categories.isNotEmpty()) {
                            completeSwitch(activity, alternate, url, user, pass, loginResponse)
                        } else {
                            validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
                        }
                    }

                    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                        validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
                    }
                })
            }

            // Only the activity's lifecycle is checked here. The selected-server check runs at the
            // start of the next recursive attempt.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                if (activity.isFinishing || activity.isDestroyed) {
                    switching = false
                    return
                }
                validateAndSwitch(activity, currentServer, alternate, dnsIndex + 1)
            }
        })
    }

    /**
     * The expiry date is read as epoch seconds from exp_date and formatted as dd/MM/yyyy. An empty
     * or non-numeric value makes toLong throw, which yields "--".
     */
    private fun completeSwitch(
        activity: Activity,
        alternate: IptvServer,
        selectedUrl: String,
        user: String,
        pass: String,
        loginResponse: LoginResponse?
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            switching = false
            return
        }
        val expireDate = runCatching {
            val expTimestamp = (loginResponse?.user_info?.exp_date ?: "").toLong()
            SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
                .format(Date(expTimestamp * 1000L))
        }.getOrDefault("--")
        // Stores the validated credentials and chosen URL under the alternate's name. A false
        // result stops the switch before anything is selected.
        val saved = ServerCredentialStore.saveValidated(
            activity,
            alternate.name,
            user,
            pass,
            selectedUrl,
            expireDate,
            alternate.name,
            true,
            false,
            "automatic_failover"
        )
        if (!saved) {
            switching = false
            Toast.makeText(activity, "Nao foi possivel salvar o servidor alternativo.", Toast.LENGTH_LONG).show()
            return
        }
        // Order: save, mark allowed, select, report. A failed selection leaves the saved
        // credentials and the allowed mark in place.
        ServerRegistry.markServerAllowed(activity, alternate.name)
        val selected = ActiveServerSession.select(
            activity,
            alternate.name,
            true
        )
        if (!selected) {
            switching = false
            Toast.makeText(activity, "Nao foi possivel selecionar o servidor alternativo.", Toast.LENGTH_LONG).show()
            return
        }
        PanelDeviceReporter.sendLoginLinkIfReady(
            activity,
            user,
            pass,
            alternate.name,
            expireDate
        )
        // Cleared before navigating, so the reopened screen can start new checks.
        switching = false
        Toast.makeText(activity, "Servidor alterado para ${alternate.name}.", Toast.LENGTH_SHORT).show()
        if (activity is UltimateHomeActivity) {
            openSynchronizedHome(activity, alternate.name)
        } else {
            reloadCatalog(activity)
        }
    }

    /**
     * recreate rebuilds the screen so it loads with the newly stored server and URL. A failure is
     * logged and shown as a toast.
     */
    private fun reloadCatalog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        runCatching {
            activity.recreate()
        }.onFailure { error ->
            Log.w(TAG, "Falha ao reabrir a tela de conteúdo", error)
            Toast.makeText(
                activity,
                "Não foi possível recarregar o conteúdo.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The extras flag a server-switch sync and name the server. CLEAR_TOP with SINGLE_TOP reuses
     * an existing home instance instead of stacking a new one. NO_ANIMATION together with
     * overridePendingTransition(0, 0) suppresses the transition.
     */
    private fun openSynchronizedHome(activity: Activity, selectedServer: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        val intent = Intent(activity, UltimateHomeActivity::class.java).apply {
            putExtra("garbevan.home_server_switch_sync", true)
            putExtra("GARBEVAN_SELECTED_SERVER", selectedServer)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        val opened = runCatching {
            activity.startActivity(intent)
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(0, 0)
        }
        if (opened.isFailure) {
            switching = false
            Toast.makeText(
                activity,
                "Nao foi possivel abrir o servidor selecionado.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A non-home caller closes itself after opening home. The home activity stays, since it
        // receives the intent itself.
        if (activity !is UltimateHomeActivity && !activity.isFinishing) activity.finish()
    }
}
