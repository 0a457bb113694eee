/*
 * Runs the splash screen and decides whether startup ends on the seller code screen, the login
 * screen or the Home screen. onCreate waits for the cache migration, checks the seller code, and
 * then continueStartup races a remote access check against a local-access deadline. Only the first
 * decision counts, through accessDecisionCompleted. The winning result goes to
 * continueAfterAccessCheck, which sends the user to login or to one of the content preparation
 * paths. Each preparation path takes a generation number, so stale callbacks and timers do
 * nothing, and openedNextScreen makes sure at most one next screen is started.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivity : GarbevanActivity(), ContentPreloadManager.Listener {
    private lateinit var prefs: SharedPreferences

    private lateinit var txtSplashMessage: TextView
    private lateinit var txtSplashPercent: TextView
    private lateinit var txtSplashSteps: TextView
    private lateinit var txtDeviceInfo: TextView
    private lateinit var progressSplashSync: ProgressBar

    /**
     * Set just before any next screen is started. openHomeIfNeeded and openLogin return early once
     * it is true, so competing timers and callbacks cannot open a second screen.
     */
    private var openedNextScreen = false
    /**
     * Holds the stored auto_server value, re-read from prefs at each decision point; a non-blank
     * value sends the flow through startAutoAccess.
     */
    private var autoServer: String? = null

    /**
     * These three flags stay set once a preload message marks a section unavailable, until a
     * matching "sincronizados" message clears them, and they override the progress-based step
     * labels.
     */
    private var liveSyncUnavailable = false
    private var movieSyncUnavailable = false
    private var seriesSyncUnavailable = false
    /**
     * Holds the normalized server name from the launch intent, or blank when none was given; it is
     * re-applied before prefs are read and forwarded to Home.
     */
    private var explicitlySelectedServer = ""
    /**
     * Becomes true only after a running state is seen under FORCE_SYNC, so a completed state left
     * over from before the forced sync cannot open Home.
     */
    private var forceSyncStarted = false
    private var waitingPreloadBeforeHome = false
    /**
     * Tells Home through an extra that content was prepared; beginContentPreparation resets it for
     * every new preparation.
     */
    private var contentPreparedForHome = false
    private var emergencyAccessRequested = false
    /**
     * Records elapsedRealtime at onCreate so the startup deadlines count time already spent on
     * migration and the seller check.
     */
    private var startupStartedAtMs = 0L
    /**
     * The first of the deadline runnable, the remote result or a revocation sets this, and every
     * later result takes the late-result branch instead.
     */
    private var accessDecisionCompleted = false
    /**
     * Holds the generation of the forced preparation in progress; while it is null,
     * onSyncStateChanged ignores forced-sync completion.
     */
    private var activeForcePreparationGeneration: Int? = null
    private var contentPreparationGeneration = 0
    private var activityDestroyed = false
    /**
     * True once Home has been started from here, which lets a late remote result still hand off or
     * revoke after this activity has finished.
     */
    private var homeLaunchCompleted = false
    /**
     * This fallback is posted by continueStartup so saved access can open the app if the remote
     * check is slow. It completes the decision with a locally built result, and a later remote
     * answer then takes the accessDecisionCompleted branch.
     */
    private val localAccessDeadlineRunnable = Runnable {
        if (!accessDecisionCompleted &&
            StartupGatePolicy.canUseLocalAccess(hasUsableLocalAccess(), isCurrentAccessExpired())
        ) {
            completeAccessDecision(
                RemoteAccessManager.AccessCheckResult(
                    true,
                    false,
                    false,
                    "Abrindo com acesso local"
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The timestamp is taken first so every deadline includes layout and migration time.
        startupStartedAtMs = SystemClock.elapsedRealtime()

        setContentView(R.layout.activity_main)

        applyCompactSplashLayoutIfNeeded()
        applyPanelLogo()

        txtSplashMessage = findViewById(R.id.txtSplashMessage)
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo)
        txtSplashPercent = findViewById(R.id.txtSplashPercent)
        txtSplashSteps = findViewById(R.id.txtSplashSteps)
        progressSplashSync = findViewById(R.id.progressSplashSync)

        prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        explicitlySelectedServer = ServerRegistry.normalizeServerName(
            intent.getStringExtra("GARBEVAN_SELECTED_SERVER").orEmpty()
        )
        // The explicit server is applied before any startup step reads the active server from
        // prefs.
        enforceExplicitServerSelection()
        emergencyAccessRequested = intent.getBooleanExtra("EMERGENCY_ACCESS", false)

        txtSplashMessage.text = "Verificando dados da atualizacao"
        txtSplashPercent.text = "1%"
        progressSplashSync.progress = 1

        // A inicialização só continua depois que o cache local estiver compatível.
        ContentCacheMigration.ensureCompatible(this) { continueAfterCacheMigration() }
    }

    private fun continueAfterCacheMigration() {
        // The migration callback can arrive after the activity has finished, and then nothing more
        // may happen.
        if (isFinishing || isDestroyed) return

        updateSplashProgress(5, "Identificando aparelho")
        val mac = DeviceIdentity.getOrCreate(this).macAddress.ifBlank { "Indisponível" }
        txtDeviceInfo.text = "ID permanente: $mac"

        if (SellerIdentityManager.requiresEntry(this)) {
            openedNextScreen = true
            startActivity(Intent(this, SellerCodeActivity::class.java))
            finish()
            return
        }

        // With saved credentials, seller validation is skipped entirely, so an offline start still
        // works.
        if (hasUsableLocalAccess()) {
            updateSplashProgress(10, "Validando acesso salvo")
            continueStartup()
            return
        }

        updateSplashProgress(8, "Verificando conexao")
        validateSellerDirect(SellerIdentityManager.code(this))
    }

    /**
     * Validates the seller code; the result may arrive off the main thread, so handling is moved
     * to the UI thread. There are three outcomes: continue, continue offline with saved access, or
     * send the user back to seller code entry.
     */
    private fun validateSellerDirect(sellerCode: String) {
        updateSplashProgress(10, "Verificando vendedor")

        PanelConfigManager.validateSellerCode(this, sellerCode) { result ->
            runOnUiThread {
                if (result.ok) {
                    applyPanelLogo()
                    continueStartup()
                } else if (!result.reachable && hasUsableLocalAccess()) {
                    // Sem internet, mas já existe acesso local salvo.
                    // Mantém o usuário entrar direto, em vez de bloquear.
                    applyPanelLogo()
                    continueStartup()
                } else {
                    openedNextScreen = true
                    startActivity(Intent(this, SellerCodeActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun applyPanelLogo() {
        PanelLogoLoader.apply(
            this,
            findViewById<ImageView>(R.id.imgSplashLogo)
        )
    }

    /**
     * The splash is shrunk only on non-TV devices with a touchscreen whose screen height is under
     * 500dp; all other devices keep the layout from XML. The logo and progress bar must sit
     * directly in a LinearLayout, or the casts below throw.
     */
    private fun applyCompactSplashLayoutIfNeeded() {
        val isTelevision = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        if (isTelevision || !hasTouchscreen || resources.configuration.screenHeightDp >= 500) return

        findViewById<ImageView>(R.id.imgSplashLogo).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = splashDp(220)
                height = splashDp(96)
            }
        }
        findViewById<TextView>(R.id.txtDeviceInfo).apply {
            textSize = 11f
            setSplashTopMargin(this, 3)
        }
        findViewById<TextView>(R.id.txtSplashMessage).apply {
            textSize = 15f
            setSplashTopMargin(this, 8)
        }
        findViewById<ProgressBar>(R.id.progressSplashSync).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                height = splashDp(8)
                topMargin = splashDp(7)
            }
        }
        findViewById<TextView>(R.id.txtSplashPercent).apply {
            textSize = 21f
            setSplashTopMargin(this, 4)
        }
        findViewById<TextView>(R.id.txtSplashSteps).apply {
            textSize = 12f
            setLineSpacing(0f, 0.92f)
            setSplashTopMargin(this, 3)
        }
    }

    /**
     * Views whose params are not LinearLayout params are skipped silently. Reassigning
     * layoutParams makes the view lay itself out again with the new margin.
     */
    private fun setSplashTopMargin(view: View, marginDp: Int) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        params.topMargin = splashDp(marginDp)
        view.layoutParams = params
    }

    /**
     * Converts dp to pixels and truncates the fraction; for example, 220 at density 1.5 gives 330
     * px.
     */
    private fun splashDp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun continueStartup() {
        if (isFinishing || isDestroyed) return
        enforceExplicitServerSelection()
        autoServer = prefs.getString("auto_server", null)
        // When the normalized auto_server differs from the active "server", the active server and
        // its display name are rewritten to the canonical name. The display name falls back to the
        // canonical name when "<canonical>_display_name" is absent.
        autoServer
            ?.takeIf { it.isNotBlank() }
            ?.let { storedServer ->
                val canonical = ServerRegistry.normalizeServerName(storedServer)
                val active = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())

                // Grava o nome canônico do servidor salvo quando ele difere do servidor ativo.
                if (canonical.isNotBlank() && canonical != active) {
                    val storedName = prefs.getString(
                        "${canonical}_display_name",
                        canonical
                    )
                    prefs.edit()
                        .putString("server", canonical)
                        .putString("server_display_name", storedName)
                        .apply()
                    autoServer = canonical
                }
            }

        // Reads the access type before the shortcut checks below, which need it.
        val accessType = prefs.getString("access_type", "").orEmpty()

        // SOS só abre direto quando a emergência foi pedida explicitamente.
        if (emergencyAccessRequested &&
            accessType.equals("sos", ignoreCase = true) &&
            ServerRegistry.normalizeServerName(autoServer.orEmpty()) == "EMERGENCIA"
        ) {
            txtSplashMessage.text = "Abrindo emergencia"
            startAutoAccess()
            return
        }

        // The extra is removed so this trial shortcut is taken at most once for this intent.
        if (intent.getBooleanExtra(EXTRA_TRIAL_JUST_APPLIED, false) && hasUsableLocalTrial()) {
            intent.removeExtra(EXTRA_TRIAL_JUST_APPLIED)
            txtSplashMessage.text = "Preparando teste"
            PanelDeviceReporter.sendCurrentAccessIfReady(this)
            startAutoAccess()
            return
        }

        updateSplashProgress(15, "Verificando acesso")

        // The deadline runnable is armed only when local access is allowed. It targets 3.5 s after
        // startup, not after this call.
        if (StartupGatePolicy.canUseLocalAccess(hasUsableLocalAccess(), isCurrentAccessExpired())) {
            window.decorView.postDelayed(
                localAccessDeadlineRunnable,
                remainingStartupDelay(3500L)
            )
        }
        // A fingerprint is taken before the check so a late response that changed the server or
        // credentials can be detected afterward.
        val accessFingerprintBeforeRemoteCheck = currentAccessFingerprint()

        RemoteAccessManager.checkStatusAndApply(this, syncReason = "app_start") { result ->
            runOnUiThread {
                // Respostas tardias são ignoradas, salvo se esta tela já abriu a Home.
                if ((activityDestroyed || isFinishing) && !homeLaunchCompleted) {
                    return@runOnUiThread
                }
                if (result.revoked) {
                    handleRemoteRevocation()
                    return@runOnUiThread
                }
                // A late result arrives after the deadline already opened the flow. The catalog is
                // handed off only if the result was applied and the credentials changed; otherwise
                // only a trial expiry refresh runs, and its result is ignored.
                if (accessDecisionCompleted) {
                    val accessFingerprintAfterRemoteCheck = currentAccessFingerprint()
                    if (result.applied &&
                        AccessHandoffPolicy.requiresCatalogHandoff(
                            accessFingerprintBeforeRemoteCheck,
                            accessFingerprintAfterRemoteCheck
                        )
                    ) {
                        handoffLateAccessChange()
                        return@runOnUiThread
                    }
                    if (prefs.getString("access_type", "").orEmpty().equals("trial", ignoreCase = true)) {
                        TrialRenewalManager.refreshFromProvider(this) { _ -> }
                    }
                    return@runOnUiThread
                }
                // For trials, the expiry is refreshed before deciding so isCurrentAccessExpired
                // sees the new date.
                if (prefs.getString("access_type", "").orEmpty().equals("trial", ignoreCase = true)) {
                    txtSplashMessage.text = "Atualizando vencimento"
                    TrialRenewalManager.refreshFromProvider(this) { _ ->
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                completeAccessDecision(result)
                            }
                        }
                    }
                } else {
                    completeAccessDecision(result)
                }
            }
        }
    }

    /**
     * This is a one-shot guard: the first caller cancels the pending deadline and continues, and
     * every later call returns at once.
     */
    private fun completeAccessDecision(result: RemoteAccessManager.AccessCheckResult) {
        if (accessDecisionCompleted) return
        accessDecisionCompleted = true
        window.decorView.removeCallbacks(localAccessDeadlineRunnable)
        continueAfterAccessCheck(result)
    }

    /**
     * Marks the decision done so the deadline runnable and late callbacks cannot carry on toward
     * Home. If no screen has opened yet, login follows after 250 ms. If Home is already open,
     * Login starts in a cleared new task, which removes Home.
     */
    private fun handleRemoteRevocation() {
        accessDecisionCompleted = true
        window.decorView.removeCallbacks(localAccessDeadlineRunnable)
        autoServer = null
        txtSplashMessage.text = "Acesso removido no painel"
        if (!openedNextScreen) {
            window.decorView.postDelayed({ openLogin() }, 250L)
            return
        }
        applicationContext.startActivity(
            Intent(applicationContext, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
        finish()
    }

    private fun continueAfterAccessCheck(result: RemoteAccessManager.AccessCheckResult) {
        // Re-read because the remote check may have rewritten auto_server.
        autoServer = prefs.getString("auto_server", null)

        // Expiry is checked first, so expired access goes to login even when the remote check
        // succeeded.
        if (isCurrentAccessExpired()) {
            showExpiredAccessAndOpenLogin()
            return
        }

        // If nothing was applied and there is no auto server, the user goes to login; the
        // first-open report is sent only when the panel was reachable.
        if (!result.applied && autoServer.isNullOrBlank()) {
            if (result.reachable) {
                PanelDeviceReporter.sendFirstOpenIfReady(this)
            }
            txtSplashMessage.text = "Abrindo login"
            window.decorView.postDelayed({ openLogin() }, 500L)
            return
        }

        PanelDeviceReporter.sendCurrentAccessIfReady(this)

        // Only startAutoAccess registers the preload listener, so the direct
        // prepareContentAndOpenHome path shows no sync progress here.
        if (autoServer.isNullOrBlank()) {
            prepareContentAndOpenHome()
        } else {
            startAutoAccess()
        }
    }

    override fun onDestroy() {
        activityDestroyed = true
        window.decorView.removeCallbacks(localAccessDeadlineRunnable)
        // Unregisters the listener so the preload manager stops calling into a destroyed activity.
        ContentPreloadManager.removeListener(this)
        super.onDestroy()
    }

    /**
     * Maps raw preload progress onto the splash range from 20% to 100%; for example, raw 50 gives
     * 20 + 40 = 60%. The message is matched by substring, and only the first matching branch
     * updates a flag. Step labels use raw thresholds: at raw 50, channels show OK while films and
     * series wait.
     */
    override fun onSyncStateChanged(state: ContentPreloadManager.SyncState) {
        // O progresso do preload é exibido na faixa de 20% a 100%.
        val rawProgress = state.progress.coerceIn(0, 100)
        val contentProgress = (20 + ((rawProgress * 80) / 100)).coerceIn(20, 100)

        when {
            state.message.equals("Conteudo indisponivel", ignoreCase = true) -> {
                liveSyncUnavailable = true
                movieSyncUnavailable = true
                seriesSyncUnavailable = true
            }
            state.message.contains("Canais indisponiveis", ignoreCase = true) -> {
                liveSyncUnavailable = true
            }
            state.message.contains("Canais sincronizados", ignoreCase = true) -> {
                liveSyncUnavailable = false
            }
            state.message.contains("Filmes indisponiveis", ignoreCase = true) -> {
                movieSyncUnavailable = true
            }
            state.message.contains("Filmes sincronizados", ignoreCase = true) -> {
                movieSyncUnavailable = false
            }
            state.message.contains("Series indisponiveis", ignoreCase = true) -> {
                seriesSyncUnavailable = true
            }
            state.message.contains("Series sincronizadas", ignoreCase = true) -> {
                seriesSyncUnavailable = false
            }
        }

        txtSplashMessage.text = state.message.ifBlank { "Sincronizando conteudo" }
        txtSplashPercent.text = "$contentProgress%"

        progressSplashSync.progress = contentProgress

        txtSplashSteps.text = listOf(
            if (liveSyncUnavailable) {
                "Canais: indisponiveis"
            } else {
                if (rawProgress >= 35) "Canais: OK" else "Canais: sincronizando"
            },
            if (movieSyncUnavailable) {
                "Filmes: indisponiveis"
            } else {
                if (rawProgress >= 70) "Filmes: OK" else "Filmes: aguardando"
            },
            if (seriesSyncUnavailable) {
                "Series: indisponiveis"
            } else {
                if (rawProgress >= 100) "Series: OK" else "Series: aguardando"
            }
        ).joinToString("\n")

        if (intent.getBooleanExtra("FORCE_SYNC", false) && state.running) {
            forceSyncStarted = true
        }

        // Sincronização forçada concluída: abre a Home se a preparação ainda for a atual.
        if (
            !state.running &&
            rawProgress >= 100 &&
            intent.getBooleanExtra("FORCE_SYNC", false) &&
            forceSyncStarted
        ) {
            val preparation = activeForcePreparationGeneration
                ?: return
            if (!isCurrentContentPreparation(preparation)) return
            contentPreparedForHome = true

            window.decorView.postDelayed({
                if (isCurrentContentPreparation(preparation)) openHomeIfNeeded()
            }, 450L)
        }

        if (waitingPreloadBeforeHome && !state.running && rawProgress >= 100) {
            waitingPreloadBeforeHome = false
            contentPreparedForHome = true

            window.decorView.postDelayed({
                openHomeIfNeeded()
            }, 300L)
        }
    }

    /**
     * The extras are checked in priority order: skip preload, server switch, forced sync, then the
     * normal open.
     */
    private fun startAutoAccess() {
        ContentPreloadManager.addListener(this)

        if (intent.getBooleanExtra("SKIP_PRELOAD_ONCE", false)) {
            // Pula o preload e abre a Home logo em seguida.
            val preparation = beginContentPreparation()
            window.decorView.postDelayed({
                if (isCurrentContentPreparation(preparation)) openHomeIfNeeded()
            }, 350L)
            return
        }

        if (intent.getBooleanExtra(EXTRA_SERVER_SWITCH_SYNC, false)) {
            prepareSwitchedServerAndOpenHome()
            return
        }

        if (intent.getBooleanExtra("FORCE_SYNC", false)) {
            forceContentAndOpenHome()
        } else {
            prepareContentAndOpenHome()
        }
    }

    /**
     * The completion callback and the 15 s deadline, measured from startup, race each other.
     * Whichever runs first opens Home, and the guard in openHomeIfNeeded makes the other a no-op.
     */
    private fun forceContentAndOpenHome() {
        val preparation = beginContentPreparation()
        // Stored so the completion branch in onSyncStateChanged can also open Home for this
        // preparation.
        activeForcePreparationGeneration = preparation

        txtSplashMessage.text = "Preparando conteudo"

        ContentPreloadManager.forcePreloadForActiveServer(this) {
            if (!openedNextScreen && isCurrentContentPreparation(preparation)) {
                contentPreparedForHome = true

                window.decorView.postDelayed({
                    if (isCurrentContentPreparation(preparation)) openHomeIfNeeded()
                }, 120L)
            }
        }

        window.decorView.postDelayed({
            if (!isCurrentContentPreparation(preparation)) return@postDelayed

            // Prazo esgotado: o sync segue em segundo plano e a Home é aberta.
            ContentPreloadManager.continueActiveSyncInBackground()
            contentPreparedForHome = true
            openHomeIfNeeded()
        }, remainingStartupDelay(15000L))
    }

    /**
     * The 45 s timeout is fixed, not measured from startup. This path never sets
     * contentPreparedForHome, so Home gets no prepared extra from it.
     */
    private fun prepareSwitchedServerAndOpenHome() {
        val preparation = beginContentPreparation()
        txtSplashMessage.text = "Sincronizando novo servidor"
        txtSplashPercent.text = ""
        txtSplashSteps.text = "Validando DNS e canais"

        ContentPreloadManager.syncForServerSwitch(this) {
            if (!openedNextScreen && isCurrentContentPreparation(preparation)) {
                window.decorView.postDelayed({
                    if (isCurrentContentPreparation(preparation)) openHomeIfNeeded()
                }, 120L)
            }
        }

        window.decorView.postDelayed({
            if (!isCurrentContentPreparation(preparation)) return@postDelayed
            // A Home precisa abrir mesmo se o painel demorar para responder.
            openHomeIfNeeded()
        }, 45000L)
    }

    /**
     * Same race as the forced path: sync completion versus the startup deadline, where sync
     * continues in the background.
     */
    private fun prepareContentAndOpenHome() {
        val preparation = beginContentPreparation()

        txtSplashMessage.text = "Preparando conteudo"

        ContentPreloadManager.syncForActiveServerOnAppOpen(this) {
            if (!openedNextScreen && isCurrentContentPreparation(preparation)) {
                contentPreparedForHome = true

                window.decorView.postDelayed({
                    if (isCurrentContentPreparation(preparation)) openHomeIfNeeded()
                }, 120L)
            }
        }

        // Prazo esgotado: o sync segue em segundo plano e a Home é aberta.
        window.decorView.postDelayed({
            if (!isCurrentContentPreparation(preparation)) return@postDelayed
            ContentPreloadManager.continueActiveSyncInBackground()
            contentPreparedForHome = true
            openHomeIfNeeded()
        }, remainingStartupDelay(15000L))
    }

    private fun remainingStartupDelay(deadlineMs: Long): Long =
        StartupGatePolicy.remainingDelay(
            startupStartedAtMs,
            SystemClock.elapsedRealtime(),
            deadlineMs
        )

    /**
     * Each call invalidates earlier work. For example, going from 2 to 3 turns any runnable
     * holding 2 into a no-op.
     */
    private fun beginContentPreparation(): Int {
        contentPreparationGeneration += 1
        contentPreparedForHome = false
        return contentPreparationGeneration
    }

    /**
     * A preparation is also stale once the activity has been destroyed.
     */
    private fun isCurrentContentPreparation(preparation: Int): Boolean =
        !activityDestroyed && preparation == contentPreparationGeneration

    /**
     * Builds the fingerprint from auto_server, falling back to server, plus that server's URL,
     * user and password. It returns blank when no server is stored.
     */
    private fun currentAccessFingerprint(): String {
        val localServer = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        if (localServer.isBlank()) return ""
        val apiUrl = PanelConfigManager.normalizeUrl(prefs.getString("${localServer}_url", "").orEmpty())
        val username = prefs.getString("${localServer}_user", "").orEmpty()
        val password = prefs.getString("${localServer}_pass", "").orEmpty()
        return AccessHandoffPolicy.fingerprint(localServer, apiUrl, username, password)
    }

    /**
     * Bumps the generation and clears the forced generation, so every pending timer and completion
     * from the old access stops.
     */
    private fun handoffLateAccessChange() {
        ContentPreloadManager.markServerSwitchPending(this)
        contentPreparationGeneration += 1
        activeForcePreparationGeneration = null
        contentPreparedForHome = false
        // If this activity was destroyed without launching Home, there is no screen left to hand
        // the change to.
        if (activityDestroyed && !homeLaunchCompleted) return
        // Once the splash has been left, Home is brought forward with the switch-sync extra.
        // Otherwise the switched server is prepared here.
        if (openedNextScreen || isFinishing || isDestroyed) {
            applicationContext.startActivity(
                Intent(applicationContext, UltimateHomeActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("garbevan.home_server_switch_sync", true)
                }
            )
            return
        }
        autoServer = prefs.getString("auto_server", null)
        prepareSwitchedServerAndOpenHome()
    }

    private fun updateSplashProgress(progress: Int, message: String) {
        // Clamps progress to 0..100; for example, 120 shows as 100%.
        val safeProgress = progress.coerceIn(0, 100)
        txtSplashMessage.text = message
        txtSplashPercent.text = "$safeProgress%"
        progressSplashSync.progress = safeProgress
    }

    /**
     * An expiry of 0 counts as no expiry, so the trial is not expired.
     */
    private fun isTrialExpired(): Boolean {
        val accessType = prefs.getString("access_type", "").orEmpty()
        val expiresAt = prefs.getLong("trial_expires_at", 0L)

        return accessType.equals("trial", ignoreCase = true) &&
            expiresAt > 0L &&
            System.currentTimeMillis() > expiresAt
    }

    private fun hasUsableLocalTrial(): Boolean {
        val accessType = prefs.getString("access_type", "").orEmpty()
        if (!accessType.equals("trial", ignoreCase = true) || isTrialExpired()) {
            return false
        }

        // Unlike isTrialExpired, a missing expiry of 0 makes the local trial unusable.
        if (prefs.getLong("trial_expires_at", 0L) <= System.currentTimeMillis()) {
            return false
        }

        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        if (server.isBlank()) return false

        return !prefs.getString("${server}_user", "").orEmpty().isBlank() &&
            !prefs.getString("${server}_pass", "").orEmpty().isBlank() &&
            !prefs.getString("${server}_url", "").orEmpty().isBlank()
    }

    /**
     * Checks only that server, user, password and a normalized URL exist; expiry is checked
     * separately.
     */
    private fun hasUsableLocalAccess(): Boolean {
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        if (server.isBlank()) return false

        if (prefs.getString("${server}_user", "").orEmpty().isBlank()) return false
        if (prefs.getString("${server}_pass", "").orEmpty().isBlank()) return false
        if (PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", "").orEmpty()).isBlank()) return false

        return true
    }

    /**
     * SOS access never expires, and a trial uses its own expiry. Other access uses
     * "<server>_expire", falling back to "account_expire". Blank or unparseable values count as
     * not expired.
     */
    private fun isCurrentAccessExpired(): Boolean {
        val accessType = prefs.getString("access_type", "").orEmpty()
        if (accessType.equals("sos", ignoreCase = true)) return false
        if (accessType.equals("trial", ignoreCase = true)) return isTrialExpired()

        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        val expireValue = prefs.getString(
            "${server}_expire",
            prefs.getString("account_expire", "")
        ).orEmpty()
            .trim()
        val expiry = parseAccessExpiry(expireValue)
        return expiry != null && System.currentTimeMillis() > expiry
    }

    private fun parseAccessExpiry(rawValue: String): Long? {
        if (rawValue.isBlank() || rawValue == "--") return null
        // Values above 10^10 are taken as milliseconds, and smaller ones as seconds; for example,
        // 1700000000 becomes 1700000000000 ms. Zero or negative gives null.
        rawValue.toLongOrNull()?.let { numeric ->
            if (numeric <= 0L) return null
            // Valores pequenos estão em segundos.
            return if (numeric > 10_000_000_000L) numeric else numeric * 1_000L
        }

        // Patterns with a time come before date-only ones because parse(String) ignores trailing
        // text, so a date-only pattern would also match a string that has a time. Parsing uses
        // Locale.US and the default time zone.
        val patterns = listOf(
            "dd/MM/yyyy HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "dd/MM/yyyy",
            "yyyy-MM-dd"
        )

        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(rawValue)
            }.getOrNull() ?: continue

            // A date-only value stays valid until 23:59:59.999 of that day.
            return if (pattern == "dd/MM/yyyy" || pattern == "yyyy-MM-dd") {
                Calendar.getInstance().apply {
                    time = parsed
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                    set(Calendar.MILLISECOND, 999)
                }.timeInMillis
            } else {
                parsed.time
            }
        }
        return null
    }

    private fun showExpiredAccessAndOpenLogin() {
        txtSplashMessage.text = "Acesso expirado"
        val server = ServerRegistry.normalizeServerName(
            prefs.getString("auto_server", prefs.getString("server", "")).orEmpty()
        )
        val savedUser = prefs.getString("${server}_user", "").orEmpty().trim()
        val deviceUser = getSharedPreferences(
            "garbevan_device",
            MODE_PRIVATE
        ).getString("linked_user", "")
            .orEmpty().trim()
        val userName = savedUser.ifBlank { deviceUser }.ifBlank { "Nao informado" }

        // Clears the auto-login keys so the next start does not enter automatically with the
        // expired access.
        prefs.edit()
            .remove("auto_login")
            .remove("auto_server")
            .apply()

        // Both buttons and cancelling the dialog lead to login; the guard in openLogin prevents a
        // double start.
        GarbevanMessageDialog.show(
            this,
            "Acesso expirado",
            "Seu plano expirou.\n\nUsuario: $userName\n\nRenove seu acesso enviando o comprovante e este usuario para o vendedor.",
            "ENTENDI",
            "FECHAR",
            { openLogin() },
            { openLogin() }
        ).setOnCancelListener {
            openLogin()
        }
    }


    /**
     * Starts Home once. homeLaunchCompleted keeps late remote results handled after this activity
     * finishes.
     */
    private fun openHomeIfNeeded() {
        if (openedNextScreen || activityDestroyed || isFinishing || isDestroyed) return
        openedNextScreen = true
        homeLaunchCompleted = true

        startActivity(
            Intent(this, UltimateHomeActivity::class.java).apply {
                if (explicitlySelectedServer.isNotBlank()) {
                    putExtra("GARBEVAN_SELECTED_SERVER", explicitlySelectedServer)
                }

                if (contentPreparedForHome) {
                    putExtra("garbevan.home_content_prepared", true)
                }
            }
        )
        finish()
    }

    /**
     * Does nothing when no server came in the intent.
     */
    private fun enforceExplicitServerSelection() {
        if (explicitlySelectedServer.isBlank()) return
        ActiveServerSession.select(this, explicitlySelectedServer, false)
    }

    private fun openLogin() {
        if (openedNextScreen) return
        openedNextScreen = true
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    companion object {
        /**
         * These are intent extra keys that callers set when starting this activity.
         */
        const val EXTRA_TRIAL_JUST_APPLIED = "GARBEVAN_TRIAL_JUST_APPLIED"
        const val EXTRA_SERVER_SWITCH_SYNC = "GARBEVAN_SERVER_SWITCH_SYNC"
    }

}
