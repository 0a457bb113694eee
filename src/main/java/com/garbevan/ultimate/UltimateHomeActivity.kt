/*
 * TV home screen. onCreate first takes the launch extras, then either hands off to
 * MobileHomeActivity or inflates the layout and wires buttons, theme, plan line and device checks.
 * Whether the binding was inflated (onTv) gates every later lifecycle callback and public helper,
 * because the phone handoff returns before inflation. The panel settings in garbevan_panel drive
 * the logo, background, button visibility, banners and highlights; they are re-read on resume, on
 * new intents and after syncs. The expiry line is filled by a chain of DNS lookups guarded by a
 * generation counter. The health alert poll runs only between onResume and onStop.
 */
package com.garbevan.ultimate

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.garbevan.ultimate.banner.BannerManager
import com.garbevan.ultimate.databinding.ActivityUltimateHomeTvBinding
import com.garbevan.ultimate.network.RetrofitClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * The home on TV boxes (activity_ultimate_home_tv). Phones that MobileHomeActivity.shouldUseMobileHome
 * picks are handed to MobileHomeActivity, its phone twin, once the extras are taken in. The work
 * after each panel, access and refresh answer runs through the UltimateHomeActivity* helpers.
 */
class UltimateHomeActivity : GarbevanActivity(), ContentPreloadManager.Listener {
    /**
     * Left uninitialised when onCreate hands off to the phone home; onTv tests exactly this.
     */
    private lateinit var binding: ActivityUltimateHomeTvBinding
    internal lateinit var btnHot: Button
    internal lateinit var btnAtualizar: Button
    /**
     * Nullable and internal so the expiry callbacks can write to it after the binding exists.
     */
    internal var txtHomeExpire: TextView? = null
    /**
     * Generation counter for expiry lookups, bumped by every setupHomePlan. Only the callback whose
     * id equals this value may touch txtHomeExpire.
     */
    internal var homeExpireRequest = 0
        private set
    private val manualRefresh by lazy { HomeManualRefresh(applicationContext) }
    private var bannerManager: BannerManager? = null
    /**
     * Kept so pending highlight loads can be cancelled when highlights are redrawn and on destroy.
     */
    private val highlightTargets = mutableListOf<CustomTarget<Drawable>>()
    private var backgroundTarget: CustomTarget<Drawable>? = null
    /**
     * Time of the last accepted navigation tap in elapsedRealtime; onResume resets it to 0 so the
     * first tap after returning is never ignored.
     */
    private var lastNavigationAt = 0L
    private var lastDestination: View? = null
    private val healthAlertHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every POLL_INTERVAL_MS; onResume schedules the first run and onStop and
     * onDestroy remove it.
     */
    private val healthAlertPoll = object : Runnable {
        override fun run() {
            refreshSystemHealthAlerts(UltimateHomeActivityRefreshHealthBadgeAction(this@UltimateHomeActivity))
            healthAlertHandler.postDelayed(this, SystemHealthAlertManager.POLL_INTERVAL_MS)
        }
    }

    private val onTv get() = ::binding.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are taken before the phone check, so server selection and sync apply whichever
        // home ends up shown.
        takeHomeExtras(intent)
        if (MobileHomeActivity.shouldUseMobileHome(this)) {
            // SINGLE_TOP hands a running phone home the switch instead of stacking a second one.
            startActivity(
                Intent(this, MobileHomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
            return
        }
        binding = ActivityUltimateHomeTvBinding.inflate(layoutInflater)
        setContentView(binding.root)
        btnHot = binding.btnHot
        btnAtualizar = binding.btnAtualizar
        txtHomeExpire = binding.txtHomeExpire
        binding.txtAppVersionHome.text = AppVersion.label(this)
        bannerManager = BannerManager(
            binding.imgHomeBanner1,
            R.drawable.bg_garbevan_banner,
            findViewById(R.id.homeBannerTextOverlay),
            findViewById(R.id.txtHomeBannerTitle),
            findViewById(R.id.txtHomeBannerMeta),
            findViewById(R.id.txtHomeBannerSynopsis)
        )
        setupActions()
        applyHomeTheme()
        setupHomePlan()
        setupDevice()
        showTrialNoticeIfNeeded()
        AlternativeServerManager.verifyActiveServerAfterDelay(this)
        // Posted so the TV button takes focus after the first layout.
        binding.btnTv.post { binding.btnTv.requestFocus() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent)
        takeHomeExtras(intent)
        // The phone path never inflated views, so only the extras are handled.
        if (!onTv) return
        applyPanelPrefs()
        setupHomePlan()
    }

    /**
     * GARBEVAN_SELECTED_SERVER selects that server as the splash does; garbevan.home_server_switch_sync
     * syncs the catalog of the switched server; without garbevan.home_content_prepared the sync the
     * splash began goes on in the background.
     */
    private fun takeHomeExtras(intent: Intent) {
        intent.getStringExtra(ActiveServerSession.EXTRA_SELECTED_SERVER)?.takeIf { it.isNotBlank() }?.let {
            // Passes false for the reset flag, unlike ServerActivity, which passes
            // resetMemoryContent = true.
            ActiveServerSession.select(this, it, false)
        }
        if (intent.getBooleanExtra("garbevan.home_server_switch_sync", false)) {
            ContentPreloadManager.syncForServerSwitch(this) {
                // The sync ends asynchronously; a closed or phone-path activity skips the redraw.
                if (isFinishing || isDestroyed || !onTv) return@syncForServerSwitch
                applyPanelPrefs()
                setupHomePlan()
            }
        } else if (!intent.getBooleanExtra("garbevan.home_content_prepared", false)) {
            // Reached only when neither extra is set.
            ContentPreloadManager.continueActiveSyncInBackground()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!onTv) return
        // Registered on start and removed on stop, so sync progress reaches the button only while
        // the screen is visible.
        ContentPreloadManager.addListener(this)
        bannerManager?.resume()
    }

    override fun onResume() {
        super.onResume()
        if (!onTv) return
        lastNavigationAt = 0L
        // Returns focus to the button that opened the screen just left, if any.
        lastDestination?.requestFocus()
        applyHomeTheme()
        applyPanelPrefs()
        RemoteAccessManager.syncIfStale(this, onResult = UltimateHomeActivityOnResumeAccessHandler(this))
        binding.txtNotification.post {
            PanelMessageManager.showHomeMessageIfNeeded(this, UltimateHomeActivityApplyPanelPrefsBadgeAction(this))
        }
        // Delayed 1.4 s after resume.
        window.decorView.postDelayed({ RenewalExpiryNoticeManager.showIfNeeded(this) }, 1_400L)
        // Removing before posting keeps a single pending poll however often onResume runs.
        healthAlertHandler.removeCallbacks(healthAlertPoll)
        healthAlertHandler.postDelayed(healthAlertPoll, 2_500L)
    }

    override fun onStop() {
        if (onTv) {
            healthAlertHandler.removeCallbacks(healthAlertPoll)
            ContentPreloadManager.removeListener(this)
            bannerManager?.pause()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (onTv) {
            manualRefresh.cancel()
            healthAlertHandler.removeCallbacks(healthAlertPoll)
            bannerManager?.stop()
            // applicationContext is used because this activity is being destroyed.
            highlightTargets.forEach { Glide.with(applicationContext).clear(it) }
            backgroundTarget?.let { Glide.with(applicationContext).clear(it) }
        }
        super.onDestroy()
    }

    private fun setupActions() {
        val screens = mapOf(
            binding.btnTv to LiveChannelsActivity::class.java,
            binding.btnFilmes to MoviesActivity::class.java,
            binding.btnSeries to SeriesStreamingActivity::class.java,
            binding.btnKids to KidsActivity::class.java,
            binding.btnFavoritos to FavoritesActivity::class.java,
            binding.btnRadio to RadioActivity::class.java,
            binding.btnGravacoes to RecordingsActivity::class.java,
            binding.btnTrocarLista to TrocarListaActivity::class.java,
            binding.btnConfig to SettingsActivity::class.java
        )
        // Every destination goes through openHomeDestination and so shares its 900 ms tap guard.
        screens.forEach { (button, screen) ->
            button.setOnClickListener { openHomeDestination(button, Intent(this, screen)) }
        }
        btnHot.setOnClickListener { openHotWithPin() }
        btnAtualizar.setOnClickListener {
            // The three helper actions receive the refresh's stage updates, theme refresh and
            // final result.
            manualRefresh.start(
                UltimateHomeActivitySetupActionsStageAction(this),
                UltimateHomeActivitySetupActionsThemeRefreshAction(this),
                UltimateHomeActivitySetupActionsResultAction(this)
            )
        }
        binding.txtNotification.setOnClickListener { showNotification(::refreshNotificationBadge) }
        // Focus changes restyle each button through styleButton; applyHomeTheme repeats this with
        // the current focus state.
        homeButtons().forEach { button ->
            button.isFocusable = true
            button.setOnFocusChangeListener { _, hasFocus -> styleButton(button, hasFocus) }
        }
    }

    private fun homeButtons() = with(binding) {
        listOf(btnTv, btnFilmes, btnSeries, btnKids, btnHot, btnFavoritos, btnRadio, btnGravacoes, btnTrocarLista, btnConfig, btnAtualizar)
    }

    /**
     * Opens a home screen through SafeContentLauncher. Taps within 900 ms of the last one are
     * ignored; source gets the focus back when the home resumes.
     */
    internal fun openHomeDestination(source: View, intent: Intent): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: last accepted tap at 10_000 ms, new tap at 10_500 gives 500 < 900 and is
        // ignored; a tap at 10_900 is accepted.
        if (now - lastNavigationAt < 900L) return false
        lastNavigationAt = now
        lastDestination = source
        // The lambda calls openHomeDestination again with the same source and intent, so any such
        // call also passes the 900 ms check.
        return SafeContentLauncher.openScreen(this, intent, "home") { openHomeDestination(source, intent) }
    }

    /** Hot opens only after the parental PIN (garbevan_settings.parental_pin). */
    private fun openHotWithPin() {
        val pad = NumericPinPad(this)
        val dialog = AlertDialog.Builder(this).setTitle("Digite o PIN").setView(pad).create()
        // The submit action receives the settings prefs, the pad and the dialog.
        pad.setOnSubmit(
            UltimateHomeActivityOpenHotPinSubmitAction(getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE), pad, dialog, this)
        )
        dialog.show()
        pad.requestInitialFocus()
    }

    private fun setupDevice() {
        val accessType = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).getString("access_type", "").orEmpty()
        // A trial takes its access from the provider through TrialRenewalManager; every other
        // access type is checked by RemoteAccessManager.
        if (accessType.equals("trial", true)) {
            TrialRenewalManager.refreshFromProvider(
                this,
                UltimateHomeActivitySetupDeviceAccessUiAction(UltimateHomeActivitySetupDeviceSpecialAccessAction(this))
            )
        } else {
            RemoteAccessManager.checkStatusAndApply(
                this,
                syncReason = "home",
                onResult = UltimateHomeActivitySetupDeviceAccessResultAction(this)
            )
        }
        // The panel config refresh runs for every access type.
        PanelConfigManager.refresh(this, UltimateHomeActivitySetupDevicePanelBadgeAction(this))
    }

    internal fun openLoginAfterRemoteRevocation() {
        // RemoteAccessManager has already wiped the credentials; the task is cleared so Back
        // cannot return here.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    internal fun checkRemoteUpdateOnHome() {
        // The notification opens only when the panel reports a newer app version.
        if (onTv && !isFinishing && PanelMessageManager.hasNewerAppUpdate(this)) {
            showNotification(::refreshNotificationBadge)
        }
    }

    /** Progress of a remote command (RemoteDeviceControl); both null hides the line. */
    internal fun showRemoteSyncProgress(progress: Int?, stage: String?) {
        if (!onTv) return
        binding.txtSyncStatus.visibility = if (progress == null && stage == null) View.GONE else View.VISIBLE
        // Example: stage "Sincronizando" with progress 40 gives "Sincronizando 40%"; progress
        // alone gives "40%".
        binding.txtSyncStatus.text = listOfNotNull(stage, progress?.let { "$it%" }).joinToString(" ")
    }

    override fun onSyncStateChanged(state: ContentPreloadManager.SyncState) {
        runOnUiThread {
            // A manual refresh owns the button while it runs.
            if (manualRefresh.isRunning || isFinishing || isDestroyed) return@runOnUiThread
            btnAtualizar.isEnabled = !state.running
            // Progress is held within 0..99, so a running sync never reads 100%; e.g. 120 shows 99
            // and -5 shows 0.
            btnAtualizar.text = if (state.running) "Atualizando ${state.progress.coerceIn(0, 99)}%" else "Atualizar"
        }
    }

    internal fun refreshNotificationBadge() {
        // Posted to the UI thread so background callbacks may call it.
        runOnUiThread { if (onTv && !isDestroyed) applyNotificationBadge(binding.txtNotification) }
    }

    internal fun applyHomeTheme() {
        if (!onTv) return
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))
        binding.homeSidebar.setBackgroundColor(theme.color(theme.sidebar))
        homeButtons().forEach { styleButton(it, it.hasFocus()) }
        listOf(binding.txtHomePlan, binding.txtHomeHighlightsTitle).forEach { it.setTextColor(theme.color(theme.text)) }
        listOf(binding.txtHomeExpire, binding.txtAppVersionHome, binding.txtSyncStatus).forEach { it.setTextColor(theme.color(theme.mutedText)) }
        refreshNotificationBadge()
    }

    /**
     * Re-reads garbevan_panel: logo, background, Hot and Radio visibility, the banner carousel and
     * the highlights.
     */
    internal fun applyPanelPrefs() {
        if (!onTv || isDestroyed) return
        val panel = getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        applyPanelLogo(panel.getString("logo_url", "").orEmpty())
        // The previous background load is cancelled first, so a late earlier image cannot replace
        // the new one.
        backgroundTarget?.let { Glide.with(this).clear(it) }
        val background = normalizePanelAssetUrl(panel.getString("background_url", "").orEmpty())
        backgroundTarget = if (background.isBlank()) {
            // A blank URL removes the background instead of loading one.
            binding.homeRoot.background = null
            null
        } else {
            Glide.with(this).load(background).centerCrop().into(UltimateHomeActivityApplyPanelBackgroundTarget(binding.homeRoot))
        }
        val hotVisible = PanelSyncPolicy.isHotVisible(
            panel.getBoolean("hot_visible", true),
            panel.getBoolean("hot_hidden_local", false),
            panel.getBoolean("remote_hot_authoritative", false),
            panel.getString("hot_mode", "").orEmpty()
        )
        btnHot.visibility = if (hotVisible) View.VISIBLE else View.GONE
        binding.btnRadio.visibility = if (panel.getBoolean("radio_visible", true)) View.VISIBLE else View.GONE
        // The interval is clamped to 10–30 s: 5 gives 10_000 ms, 45 gives 30_000 ms, and a missing
        // value gives the default 10 s.
        bannerManager?.refresh(
            panel.getString("banners_json", "").orEmpty(),
            panel.getInt("banner_interval_seconds", 10).coerceIn(10, 30) * 1000L,
            panel.getString("banner_mode", "").orEmpty(),
            panel.getString("banner_automatic_source", "").orEmpty()
        )
        applyHighlights(panel.getString("highlights_json", "").orEmpty())
        refreshNotificationBadge()
    }

    private fun applyHighlights(rawJson: String) {
        // Invalid JSON gives an empty list, which hides the row; entries that are not objects are
        // skipped, and "active" defaults to true.
        val items = runCatching {
            val array = JSONArray(rawJson)
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.filter { it.optBoolean("active", true) }
        }.getOrDefault(emptyList<JSONObject>()).sortedWith(UltimateHomeActivityActivePanelItemsComparator())
        // Old image loads are cleared before new ones start, so an earlier image cannot land on a
        // reused view.
        highlightTargets.forEach { Glide.with(this).clear(it) }
        highlightTargets.clear()
        val views = with(binding) { listOf(homeHighlight1, homeHighlight2, homeHighlight3, homeHighlight4, homeHighlight5, homeHighlight6) }
        binding.homeHighlightsRow.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        binding.txtHomeHighlightsTitle.visibility = binding.homeHighlightsRow.visibility
        // Only the first six sorted items are shown; views without an item are hidden.
        views.forEachIndexed { index, view ->
            val item = items.getOrNull(index)
            view.visibility = if (item == null) View.GONE else View.VISIBLE
            if (item == null) return@forEachIndexed
            view.text = item.optString("title", "").trim()
            view.isFocusable = true
            view.setOnClickListener { openHomeHighlight(item, view.text.toString()) }
            // A blank result loads no image, and the view keeps only its title.
            val image = item.firstText("image", "imageUrl", "url", "poster", "posterUrl", "thumb", "thumbnail", "backdrop", "banner")
            if (image.isNotBlank()) {
                highlightTargets += Glide.with(this).load(normalizePanelAssetUrl(image))
                    .into(UltimateHomeActivityApplyHighlightImageTarget(view, this, dpToPx(220), dpToPx(120)))
            }
        }
    }

    internal fun setupHomePlan() {
        if (!onTv) return
        val prefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // With no saved server, "SUPER 4K" is used.
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val accessType = prefs.getString("access_type", "").orEmpty()
        // The lookup order is the server's own display name, then server_display_name, then the
        // server name itself.
        var planName = prefs.getString("${server}_display_name", prefs.getString("server_display_name", server)).orEmpty()
            .ifBlank { server }
        if (accessType.equals("sos", true)) planName = "EMERGENCIA"
        else if (accessType.equals("trial", true)) planName = planName.ifBlank { "TESTE" }
        binding.txtHomePlan.text = "Servidor: $planName"
        // The counter is bumped before any early return, so lookups still running from an earlier
        // call stop at their next check.
        val requestId = ++homeExpireRequest

        // A trial shows the provider date; setupDevice refreshes it and runs this again.
        if (accessType.equals("trial", true)) {
            val trialExp = TrialRenewalManager.displayExpiration(this)
            binding.txtHomeExpire.text = if (trialExp.isBlank()) "Venc: carregando" else "Venc: $trialExp"
            return
        }
        // The per-server cache is tried first, then account_expire; "--" counts as unknown and
        // shows "carregando".
        val cachedExpire = prefs.getString("${server}_expire", "").orEmpty()
            .ifBlank { prefs.getString("account_expire", "").orEmpty() }
        binding.txtHomeExpire.text = if (cachedExpire.isNotBlank() && cachedExpire != "--") "Venc: $cachedExpire" else "Venc: carregando"
        val user = prefs.getString("${server}_user", "").orEmpty()
        val pass = prefs.getString("${server}_pass", "").orEmpty()
        // Without saved credentials no lookup can run, so the line shows "--".
        if (user.isBlank() || pass.isBlank()) {
            binding.txtHomeExpire.text = "Venc: --"
            return
        }
        // The chain starts at the first DNS URL.
        loadExpireFromDns(server, user, pass, ServerRegistry.getServerUrls(this, server), 0, requestId)
    }

    /**
     * Asks each DNS in turn for the login's exp_date; UltimateHomeActivityLoadExpireFromDnsCallback
     * shows and saves it, or moves to the next DNS.
     */
    internal fun loadExpireFromDns(server: String, user: String, pass: String, urls: List<String>, index: Int, requestId: Int) {
        // A newer setupHomePlan call or a closing screen ends the chain.
        if (requestId != homeExpireRequest || isFinishing || isDestroyed) return
        // Every URL has been tried.
        if (index !in urls.indices) {
            runOnUiThread {
                // Only a "carregando" line changes, so a cached date already shown stays.
                if (txtHomeExpire?.text.toString().contains("carregando", true)) txtHomeExpire?.text = "Venc: indisponivel"
            }
            return
        }
        RetrofitClient.create(urls[index]).login(user, pass)
            .enqueue(UltimateHomeActivityLoadExpireFromDnsCallback(requestId, this, server, user, pass, urls, index))
    }

    /**
     * Formatting is shared with MobileHomeActivity, so both homes show the same date.
     */
    internal fun formatExpireDate(expDate: String?): String = MobileHomeActivity.formatExpireDate(expDate)
}
