/*
 * Drives a touch-oriented home screen: it wires menu buttons to content screens, shows the plan
 * name and account expiry, rotates panel banners and fills five highlight tiles from panel
 * settings kept in shared preferences. Expiry is shown from cached preferences first, then fetched
 * by a login call that walks the server's URL list in order, and a counter discards answers from
 * superseded lookups. Panel visuals are keyed by a hash of the stored settings, so resuming
 * reloads images only when they changed. Top-level extensions handle notification priority, the
 * badge, highlight navigation, asset URL resolution and button styling.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.RetrofitClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers as a ContentPreloadManager listener between onStart and onStop, so background sync
 * progress can take over the refresh button while this screen is visible.
 */
class MobileHomeActivity : GarbevanActivity(), ContentPreloadManager.Listener {
    private lateinit var btnTv: Button
    private lateinit var btnFilmes: Button
    private lateinit var btnSeries: Button
    private lateinit var btnKids: Button
    private lateinit var btnHot: Button
    private lateinit var btnFavoritos: Button
    lateinit var btnAtualizar: Button
    private lateinit var btnTrocarLista: Button
    private lateinit var btnConfig: Button
    private lateinit var txtHomePlan: TextView
    private lateinit var txtHomeExpire: TextView
    /**
     * Generation counter for expiry lookups: each setupHomePlan call increments it, and any
     * callback carrying an older id is ignored. This covers both the trial refresh and the network
     * chain.
     */
    private var activeExpireRequest = 0
    private lateinit var txtNotification: TextView
    private var btnRadio: Button? = null
    private var btnGravacoes: Button? = null
    private var imgMobileHomeBanner: ImageView? = null
    private var mobileBannerFallback: View? = null
    private var mobileHighlights: List<TextView> = emptyList()
    /**
     * One Glide target per highlight tile, so reloading a tile's image first cancels that tile's
     * earlier request; all are cleared on destroy and whenever highlights are rebuilt.
     */
    private val highlightImageTargets = mutableMapOf<TextView, CustomTarget<Drawable>>()
    private val bannerHandler = Handler(Looper.getMainLooper())
    private var bannerRunnable: Runnable? = null
    private var bannerUrls: List<String> = emptyList()
    /**
     * Replaced by applyPanelVisuals with the stored seconds clamped to 10..30 and converted to
     * milliseconds.
     */
    private var bannerIntervalMs = 10_000L
    private var bannerIndex = 0
    /**
     * Hash of the last applied panel settings; an empty value guarantees the first comparison
     * differs.
     */
    private var lastVisualSignature = ""
    private var backgroundTarget: CustomTarget<Drawable>? = null
    /**
     * Elapsed-realtime timestamp of the last accepted navigation, used by openScreen to drop taps
     * that arrive within 900 ms.
     */
    private var lastNavigationAt = 0L
    private val manualRefresh by lazy { HomeManualRefresh(applicationContext) }
    private val healthAlertHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling poll: each run refreshes health alerts and then posts itself again after
     * the manager's poll interval. It keeps running until removeCallbacks stops it in onStop or
     * onDestroy.
     */
    private val healthAlertPoll = object : Runnable {
        override fun run() {
            refreshSystemHealthAlerts(RefreshSystemHealthBadgeAction(this@MobileHomeActivity))
            healthAlertHandler.postDelayed(this, SystemHealthAlertManager.POLL_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_ultimate_home)

        btnTv = findViewById(R.id.btnTv)
        btnFilmes = findViewById(R.id.btnFilmes)
        btnSeries = findViewById(R.id.btnSeries)
        btnKids = findViewById(R.id.btnKids)
        btnHot = findViewById(R.id.btnHot)
        btnFavoritos = findViewById(R.id.btnFavoritos)
        btnAtualizar = findViewById(R.id.btnAtualizar)
        btnTrocarLista = findViewById(R.id.btnTrocarLista)
        btnConfig = findViewById(R.id.btnConfig)
        txtHomePlan = findViewById(R.id.txtHomePlan)
        txtHomeExpire = findViewById(R.id.txtHomeExpire)
        txtNotification = findViewById(R.id.txtNotification)
        btnRadio = findViewById(R.id.btnRadio)
        btnGravacoes = findViewById(R.id.btnGravacoes)
        imgMobileHomeBanner = findViewById(R.id.imgMobileHomeBanner)
        mobileBannerFallback = findViewById(R.id.mobileBannerFallback)
        mobileHighlights = listOf(
            findViewById(R.id.mobileHighlight1),
            findViewById(R.id.mobileHighlight2),
            findViewById(R.id.mobileHighlight3),
            findViewById(R.id.mobileHighlight4),
            findViewById(R.id.mobileHighlight5)
        )

        // Order matters: setupFocus installs click listeners that only request focus, and
        // setupActions then replaces every one of them with its navigation action.
        setupIcons()
        setupFocus()
        setupActions()
        applyTheme()
        // Forced so the first layout always loads the logo, background, banners and highlights,
        // even before any signature is stored.
        applyPanelVisuals(force = true)
        setupHomePlan()
        showTrialNoticeIfNeeded()
    }

    override fun onStart() {
        super.onStart()
        ContentPreloadManager.addListener(this)
        resumeBannerRotation()
    }

    override fun onResume() {
        super.onResume()
        // Resetting the debounce lets the user navigate again immediately after returning from
        // another screen.
        lastNavigationAt = 0L
        applyTheme()
        applyPanelVisuals()
        setupHomePlan()
        refreshNotificationBadge()
        // Posting to the view queue defers the panel message until the view is attached and laid
        // out; the callback refreshes the badge after the message is handled.
        txtNotification.post { PanelMessageManager.showHomeMessageIfNeeded(this) { refreshNotificationBadge() } }
        // The renewal notice waits 1.4 s so it does not appear on top of the panel message shown
        // just above.
        window.decorView.postDelayed({ RenewalExpiryNoticeManager.showIfNeeded(this) }, 1_400L)
        startSystemHealthPolling()
    }

    override fun onStop() {
        // Stops the health poll and banner timer while hidden, so no UI work runs in the
        // background; onStart and onResume start them again.
        healthAlertHandler.removeCallbacks(healthAlertPoll)
        ContentPreloadManager.removeListener(this)
        pauseBannerRotation()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels an in-progress manual refresh before Glide targets are released. Targets are
        // cleared through the application context.
        manualRefresh.cancel()
        healthAlertHandler.removeCallbacks(healthAlertPoll)
        pauseBannerRotation()
        highlightImageTargets.values.forEach { Glide.with(applicationContext).clear(it) }
        highlightImageTargets.clear()
        backgroundTarget?.let { Glide.with(applicationContext).clear(it) }
        backgroundTarget = null
        super.onDestroy()
    }

    private fun startSystemHealthPolling() {
        // Removing before posting keeps a single pending poll even if onResume runs several times;
        // the first poll comes 2.5 s after resume.
        healthAlertHandler.removeCallbacks(healthAlertPoll)
        healthAlertHandler.postDelayed(healthAlertPoll, 2_500L)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on each focus gain, because the system bars can come back after dialogs or
        // other windows take focus.
        if (hasFocus) enableFullScreen()
    }

    private fun enableFullScreen() {
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // Uses the deprecated window flag and system UI visibility bits, which hide the status and
        // navigation bars while letting them reappear briefly on swipe.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private fun setupIcons() {
        setMenuIcon(btnTv, R.drawable.ic_home_tv)
        setMenuIcon(btnFilmes, R.drawable.ic_home_film)
        setMenuIcon(btnSeries, R.drawable.ic_home_series)
        setMenuIcon(btnKids, R.drawable.ic_home_kids)
        setMenuIcon(btnHot, R.drawable.ic_home_hot)
        // Only the favourites icon gets a tint, so only that drawable is mutated.
        setMenuIcon(btnFavoritos, R.drawable.ic_home_star, Color.parseColor("#FFD84D"))
        setMenuIcon(btnConfig, R.drawable.ic_home_settings)
        setMenuIcon(btnTrocarLista, R.drawable.ic_home_server_switch)
        setMenuIcon(btnAtualizar, R.drawable.ic_home_refresh)
    }

    private fun setMenuIcon(button: Button, iconRes: Int, tint: Int? = null) {
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        if (tint != null) {
            // mutate gives this button its own drawable state, so the tint does not spread to
            // other users of the same icon resource.
            button.compoundDrawables.firstOrNull()?.mutate()?.setTint(tint)
        }
        // Example: on a screen with density 2.75, 10 dp becomes 27 px, because dpToPx truncates
        // 27.5.
        button.compoundDrawablePadding = dpToPx(10)
    }

    private fun setupFocus() {
        val allButtons = arrayOf(btnTv, btnFilmes, btnSeries, btnKids, btnHot, btnFavoritos, btnAtualizar, btnTrocarLista, btnConfig)

        allButtons.forEach { button ->
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            // Removing the state list animator drops the default press elevation animation, so
            // only styleButton's drawable changes show focus.
            button.stateListAnimator = null
            styleButton(button, focused = button.hasFocus())
            button.setOnFocusChangeListener { _, hasFocus -> styleButton(button, hasFocus) }
            button.setOnClickListener { button.requestFocus() }
        }

        // Posted so the initial focus request runs after the first layout pass.
        btnTv.post { btnTv.requestFocus() }
    }

    private fun setupActions() {
        btnTv.setOnClickListener { openScreen(LiveChannelsActivity::class.java) }
        btnFilmes.setOnClickListener { openScreen(MoviesActivity::class.java) }
        btnSeries.setOnClickListener { openScreen(SeriesStreamingActivity::class.java) }
        btnKids.setOnClickListener { openScreen(KidsActivity::class.java) }
        btnHot.setOnClickListener { openScreen(HotActivity::class.java) }
        btnFavoritos.setOnClickListener { openScreen(FavoritesActivity::class.java) }
        btnTrocarLista.setOnClickListener { openScreen(TrocarListaActivity::class.java) }
        btnConfig.setOnClickListener { openScreen(SettingsActivity::class.java) }
        btnAtualizar.setOnClickListener {
            // Manual refresh gets three helpers: one writes progress stages onto the button, one
            // acts on the panel, and one handles the final result.
            manualRefresh.start(ButtonStageUpdater(this), PanelRefreshAction(this), ManualRefreshResultHandler(this))
        }
        txtNotification.setOnClickListener { showNotification(::refreshNotificationBadge) }
    }

    /**
     * May be invoked off the main thread, so the work is moved onto the UI thread. While a manual
     * refresh runs, this is skipped, so the manual refresh keeps sole control of the button's
     * state.
     */
    override fun onSyncStateChanged(state: ContentPreloadManager.SyncState) {
        runOnUiThread {
            if (manualRefresh.isRunning || isFinishing || isDestroyed) return@runOnUiThread
            if (state.running) {
                btnAtualizar.isEnabled = false
                btnAtualizar.alpha = 0.70f
                // Progress is capped at 99, so a reported 100 while still running shows
                // "Atualizando 99%"; only the finished state restores the plain label.
                btnAtualizar.text = "Atualizando ${state.progress.coerceIn(0, 99)}%"
            } else {
                btnAtualizar.isEnabled = true
                btnAtualizar.alpha = 1.0f
                btnAtualizar.text = "Atualizar"
                // Icons are applied again once syncing ends.
                setupIcons()
            }
        }
    }

    /**
     * Builds the plan label and expiry line for the selected server and starts the matching expiry
     * lookup. Trial access uses TrialRenewalManager; other access types use the per-server
     * credentials stored in preferences.
     */
    internal fun setupHomePlan() {
        val prefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val accessType = prefs.getString("access_type", "") ?: ""
        // The display name is read from a per-server key first, then from the generic key, and
        // finally falls back to the server name.
        val serverDisplayName = prefs.getString("${server}_display_name", prefs.getString("server_display_name", server)) ?: ""
        var planName = serverDisplayName.ifBlank { server }
        // Access type is matched ignoring case; "sos" always replaces the name with EMERGENCIA,
        // while "trial" only substitutes TESTE when the name is blank.
        if (accessType.equals("sos", true)) {
            planName = "EMERGENCIA"
        } else if (accessType.equals("trial", true)) {
            planName = planName.ifBlank { "TESTE" }
        }
        txtHomePlan.text = "Servidor: $planName"
        // Incrementing here invalidates every pending lookup from earlier calls, including the
        // branches below that return without starting a network request.
        val requestId = ++activeExpireRequest

        if (accessType.equals("trial", true)) {
            val trialExp = TrialRenewalManager.displayExpiration(this)
            txtHomeExpire.text = if (trialExp.isBlank()) "Venc: carregando" else "Venc: $trialExp"
            TrialRenewalManager.refreshFromProvider(this) { updated ->
                runOnUiThread {
                    // Drops the answer if a newer setupHomePlan ran, the activity is ending, or
                    // the selected server changed meanwhile.
                    if (!isCurrentServerRequest(server, requestId)) return@runOnUiThread
                    if (updated) {
                        // A successful update reruns the whole method, which takes a new request
                        // id and shows the refreshed values.
                        setupHomePlan()
                    } else {
                        // Access type is read again because it may have changed while the provider
                        // call was running.
                        val latestAccessType = prefs.getString("access_type", "") ?: ""
                        if (latestAccessType.equals("trial", true)) {
                            val latestTrialExp = TrialRenewalManager.displayExpiration(this)
                            txtHomeExpire.text = if (latestTrialExp.isBlank()) {
                                "Venc.: indisponível"
                            } else {
                                "Venc: $latestTrialExp"
                            }
                            if (latestTrialExp.isNotBlank()) {
                                // Access is reported only once a trial expiry is known.
                                PanelDeviceReporter.sendCurrentAccessIfReady(this)
                            }
                        }
                    }
                }
            }
            return
        }

        // The per-server cached expiry wins over the shared account_expire key. A stored "--"
        // counts as missing, so the line shows the loading text until the network answers.
        val cachedExpire = prefs.getString("${server}_expire", "").orEmpty()
            .ifBlank { prefs.getString("account_expire", "").orEmpty() }
        txtHomeExpire.text = if (cachedExpire.isNotBlank() && cachedExpire != "--") {
            "Venc: $cachedExpire"
        } else {
            "Venc: carregando"
        }

        val user = prefs.getString("${server}_user", "").orEmpty()
        val password = prefs.getString("${server}_pass", "").orEmpty()
        // Without both credentials no login call can be made, so the placeholder is final for this
        // call.
        if (user.isBlank() || password.isBlank()) {
            txtHomeExpire.text = "Venc: --"
            return
        }

        loadExpireFromDns(server, user, password, ServerRegistry.getServerUrls(this, server), 0, requestId)
    }

    /**
     * Tries the server URLs one at a time by recursion: any failure, or a response with no usable
     * expiry, moves on to index + 1. Example: with three URLs where the first fails and the second
     * lacks exp_date, the third is tried; if it fails too, index 3 is out of range and the chain
     * ends.
     */
    private fun loadExpireFromDns(
        server: String,
        user: String,
        password: String,
        dnsList: List<String>,
        index: Int,
        requestId: Int
    ) {
        // A stale chain stops here, so superseded lookups never issue further requests.
        if (requestId != activeExpireRequest) return
        if (index !in dnsList.indices) {
            // When every URL has failed, a cached expiry already on screen stays visible; only the
            // loading placeholder is replaced.
            if (txtHomeExpire.text.toString().contains("carregando", ignoreCase = true)) {
                txtHomeExpire.text = "Venc: indisponivel"
            }
            return
        }

        RetrofitClient.create(dnsList[index]).login(user, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (!isCurrentServerRequest(server, requestId)) return
                // formatExpireDate returns "--" for a missing body, a missing or blank exp_date,
                // or a non-numeric value, so all of these fall through to the next URL.
                val expire = formatExpireDate(response.body()?.user_info?.exp_date)
                if (expire == "--") {
                    loadExpireFromDns(server, user, password, dnsList, index + 1, requestId)
                    return
                }
                // Saved under both the per-server and the shared key, so the next setupHomePlan
                // shows the value at once from cache.
                getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
                    .edit()
                    .putString("account_expire", expire)
                    .putString("${server}_expire", expire)
                    .apply()
                txtHomeExpire.text = "Venc: $expire"
                // The renewal notice is checked again after a 250 ms delay, now that a fresh
                // expiry is stored.
                window.decorView.postDelayed({ RenewalExpiryNoticeManager.showIfNeeded(this@MobileHomeActivity) }, 250L)
                PanelDeviceReporter.sendCurrentAccessIfReady(this@MobileHomeActivity)
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                if (!isCurrentServerRequest(server, requestId)) return
                loadExpireFromDns(server, user, password, dnsList, index + 1, requestId)
            }
        })
    }

    /**
     * A request counts as current only if no newer lookup started, the activity is alive, and the
     * server saved in preferences still matches the one the lookup began with.
     */
    private fun isCurrentServerRequest(server: String, requestId: Int): Boolean {
        if (requestId != activeExpireRequest || isFinishing || isDestroyed) return false
        val currentServer = ServerRegistry.normalizeServerName(
            getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).getString("server", "") ?: ""
        )
        return currentServer == server
    }

    private fun openScreen(destination: Class<out AppCompatActivity>) {
        val now = SystemClock.elapsedRealtime()
        // Taps less than 900 ms after the last accepted one are dropped; for example, a second tap
        // 500 ms later opens nothing.
        if (now - lastNavigationAt < 900L) return
        lastNavigationAt = now
        val nextIntent = Intent(this, destination)
        // The launcher gets a callback that repeats this same navigation, which goes through the
        // debounce again.
        SafeContentLauncher.openScreen(this, nextIntent, "mobile_home") { openScreen(destination) }
    }

    internal fun applyTheme() {
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))

        // On an MXQ-style theme the logo is drawn slightly transparent.
        findViewById<ImageView?>(R.id.imgHomeLogo)?.alpha = if (theme.isMxq) 0.90f else 1.0f
        val allButtons = arrayOf(btnTv, btnFilmes, btnSeries, btnKids, btnHot, btnFavoritos, btnAtualizar, btnTrocarLista, btnConfig)
        allButtons.forEach { button -> styleButton(button, focused = button.hasFocus()) }
        // Radio and recordings buttons are hidden each time the theme is applied.
        btnRadio?.visibility = View.GONE
        btnGravacoes?.visibility = View.GONE
        findViewById<TextView?>(R.id.txtHomePlan)?.setTextColor(theme.color(theme.text))
        findViewById<TextView?>(R.id.txtHomeExpire)?.setTextColor(theme.color(theme.mutedText))
        refreshNotificationBadge()
    }

    internal fun refreshNotificationBadge() {
        // Guards against calls that arrive before onCreate has assigned the notification view.
        if (!this::txtNotification.isInitialized) return
        applyNotificationBadge(txtNotification)
    }

    /**
     * Reads panel assets from preferences and reapplies them only when their combined signature
     * changed or force is set. An unchanged signature only restarts the banner timer.
     */
    internal fun applyPanelVisuals(force: Boolean = false) {
        val panelPrefs = getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
        val logoUrl = panelPrefs.getString("logo_url", "").orEmpty()
        val backgroundUrl = panelPrefs.getString("background_url", "").orEmpty()
        val banners = panelPrefs.getString("banners_json", "").orEmpty()
        val highlights = panelPrefs.getString("highlights_json", "").orEmpty()
        // Example: a stored interval of 5 becomes 10 and 45 becomes 30; the default is 10.
        val intervalSeconds = panelPrefs.getInt("banner_interval_seconds", 10).coerceIn(10, 30)
        // Identical settings always produce the same hash string, which lets onResume skip
        // reloading every image.
        val signature = listOf(logoUrl, backgroundUrl, banners, highlights, intervalSeconds.toString()).joinToString("|").hashCode().toString()
        if (!force && signature == lastVisualSignature) {
            resumeBannerRotation()
            return
        }
        lastVisualSignature = signature
        applyPanelLogo(logoUrl)
        applyPanelBackground(backgroundUrl)
        // The interval is set before rotation starts, so the new runnable uses it from its first
        // post.
        bannerIntervalMs = intervalSeconds * 1000L
        startBannerRotation(banners)
        applyMobileHighlights(highlights)
    }

    private fun startBannerRotation(rawJson: String) {
        // The old runnable is removed from the handler before it is dropped; otherwise it would
        // keep advancing banners alongside the new one.
        pauseBannerRotation()
        bannerRunnable = null
        // Only banners whose target mentions home or mobile are used, unless none match;
        // panelImages then falls back to every active banner.
        bannerUrls = panelImages(rawJson, "Home", "Mobile", "Celular")
        bannerIndex = 0
        if (bannerUrls.isEmpty()) {
            imgMobileHomeBanner?.visibility = android.view.View.GONE
            mobileBannerFallback?.visibility = android.view.View.VISIBLE
            return
        }
        showCurrentBanner()
        // A single banner is shown once and gets no timer, so resumeBannerRotation also does
        // nothing for it.
        if (bannerUrls.size > 1) {
            bannerRunnable = object : Runnable {
                override fun run() {
                    // The index wraps around: with three URLs it cycles 0, 1, 2, 0.
                    bannerIndex = (bannerIndex + 1) % bannerUrls.size
                    showCurrentBanner()
                    bannerHandler.postDelayed(this, bannerIntervalMs)
                }
            }
            bannerHandler.postDelayed(bannerRunnable!!, bannerIntervalMs)
        }
    }

    private fun pauseBannerRotation() {
        bannerRunnable?.let { bannerHandler.removeCallbacks(it) }
    }

    /**
     * Reposts the runnable after a full interval, so after a resume the current banner stays up
     * for a whole interval before the next one.
     */
    private fun resumeBannerRotation() {
        val runnable = bannerRunnable ?: return
        if (bannerUrls.size <= 1) return
        bannerHandler.removeCallbacks(runnable)
        bannerHandler.postDelayed(runnable, bannerIntervalMs)
    }

    private fun showCurrentBanner() {
        // getOrElse guards against an index that no longer fits the list, treating it like a blank
        // URL and showing the fallback view.
        val url = bannerUrls.getOrElse(bannerIndex) { "" }
        if (url.isBlank()) {
            imgMobileHomeBanner?.visibility = android.view.View.GONE
            mobileBannerFallback?.visibility = android.view.View.VISIBLE
        } else {
            mobileBannerFallback?.visibility = android.view.View.GONE
            loadPanelImage(imgMobileHomeBanner, url)
        }
    }

    /**
     * Fills the five highlight tiles from the panel items, padded with automatic entries. A tile
     * with an image has its text cleared and shows the image as its background; other tiles show a
     * title.
     */
    private fun applyMobileHighlights(rawJson: String) {
        val items = highlightItemsWithFallback(rawJson)
        // Clears the image requests of the previous rebuild before tiles are reassigned, so late
        // loads cannot paint old images.
        highlightImageTargets.values.forEach { Glide.with(this).clear(it) }
        highlightImageTargets.clear()
        val fallbackTitles = listOf(
            "ESPORTES\nCanais",
            "FILMES\nLancamentos",
            "SERIES\nEm alta",
            "KIDS\nInfantil",
            "NOTICIAS\n24 horas"
        )
        mobileHighlights.forEachIndexed { index, item ->
            val panelItem = items.getOrNull(index)
            val imageUrl = highlightImageUrl(panelItem)
            val title = panelItem?.optString("title", "")?.trim().orEmpty()
            val target = panelItem?.optString("target", "")?.trim().orEmpty()
            item.text = when {
                // An empty text lets the image background stand alone. Example without an image:
                // title "Jogo" with target "Canais" and no automatic flag shows "Jogo" over
                // "Canais"; with target Home only the title is shown.
                imageUrl.isNotBlank() -> ""
                // Automatic highlights already carry their subtitle in the title.
                title.isNotBlank() && target.isNotBlank() && !target.equals("Home", true) &&
                    panelItem?.optBoolean("automatic") != true -> "$title\n$target"
                title.isNotBlank() -> title
                else -> fallbackTitles[index]
            }
            // The tag switches applyHighlightFocus to the transparent style used over images.
            item.tag = if (imageUrl.isNotBlank()) "highlight-image" else null
            item.isClickable = true
            item.isFocusable = true
            applyHighlightFocus(item, false)
            item.setOnFocusChangeListener { focusedView, hasFocus ->
                val focusedTextView = focusedView as TextView
                applyHighlightFocus(focusedTextView, hasFocus)
                // On each focus change the image is reloaded with a border matching the new focus
                // state.
                if (imageUrl.isNotBlank()) applyHighlightImage(focusedTextView, imageUrl, hasFocus)
            }
            if (imageUrl.isNotBlank()) applyHighlightImage(item, imageUrl, false)
            // The current tile text is passed as the fallback title for items that lack their own
            // title.
            item.setOnClickListener { openHomeHighlight(panelItem, item.text.toString()) }
        }
    }

    /**
     * Collects up to five active items aimed at home, mobile or a content area, or at any target
     * if none match, then pads with built-in entries. Example: two configured items get ESPORTES,
     * FILMES and SERIES added, so KIDS and NOTICIAS are left out.
     */
    private fun highlightItemsWithFallback(rawJson: String): List<JSONObject> {
        val configured = activePanelItems(
            rawJson,
            "Home", "Mobile", "Celular",
            "Canais", "Canal", "Filmes", "Filme", "Series", "Serie", "Kids"
        ).ifEmpty {
            activePanelItems(rawJson)
        }.take(5).toMutableList()
        val fallback = listOf(
            autoHighlight("ESPORTES", "Canais", "Canais", "esportes", category = "ESPORTES"),
            autoHighlight("FILMES", "Lancamentos", "Filmes", "", category = "LANCAMENTOS"),
            autoHighlight("SERIES", "Em alta", "Series", "", category = "TODOS"),
            autoHighlight("KIDS", "Infantil", "Kids", ""),
            autoHighlight("NOTICIAS", "24 horas", "Canais", "noticias")
        )
        // Entries are added in list order only while fewer than five items exist.
        fallback.forEach { auto -> if (configured.size < 5) configured.add(auto) }
        return configured.take(5)
    }

    /**
     * Builds a highlight in the same JSON shape as panel items. Category mode is chosen only when
     * a category is given; otherwise openMode names specific content.
     */
    private fun autoHighlight(
        title: String,
        subtitle: String,
        target: String,
        query: String,
        category: String = ""
    ): JSONObject = JSONObject()
        .put("title", "$title\n$subtitle")
        .put("target", target)
        .put("query", query)
        .put("category", category)
        .put("openMode", if (category.isNotBlank()) "Categoria / lista" else "Conteudo especifico")
        .put("automatic", true)
        .put("active", true)

    /**
     * Image tiles get a clear fill, or a light dark overlay when focused, so the image shows
     * through; text tiles use the theme card or focus fill. Focus also thickens the stroke from 1
     * to 3 dp and bolds the text.
     */
    private fun applyHighlightFocus(item: TextView, focused: Boolean) {
        val theme = GarbevanTheme.current(this)
        val imageMode = item.tag == "highlight-image"
        item.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(if (imageMode) Color.parseColor(if (focused) "#33000000" else "#00000000") else theme.color(if (focused) theme.focusFill else theme.card))
            setStroke(
                dpToPx(if (focused) 3 else 1),
                theme.color(if (focused) theme.focus else theme.cardStroke)
            )
        }
        item.setTextColor(theme.color(theme.text))
        item.typeface = if (focused) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
    }

    private fun applyHighlightImage(item: TextView, imageUrl: String, focused: Boolean) {
        val normalizedUrl = normalizePanelAssetUrl(imageUrl)
        highlightImageTargets.remove(item)?.let { Glide.with(this).clear(it) }
        // The target decodes at the tile's size of 190 by 96 dp instead of the source image size.
        val target = object : CustomTarget<Drawable>(dpToPx(190), dpToPx(96)) {
            private var shownBackground: Drawable? = null
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                val theme = GarbevanTheme.current(this@MobileHomeActivity)
                // Focus border drawn on top of the loaded image
                val border = GradientDrawable().apply {
                    cornerRadius = dpToPx(8).toFloat()
                    setColor(Color.parseColor(if (focused) "#33000000" else "#00000000"))
                    setStroke(dpToPx(if (focused) 3 else 1), theme.color(if (focused) theme.focus else theme.cardStroke))
                }
                // The image is the bottom layer and the rounded border the top layer, so the focus
                // outline draws over the picture.
                item.background = LayerDrawable(arrayOf(resource, border))
                shownBackground = item.background
            }

            // On clear, the image layer this target set is taken off the view unless a newer
            // background replaced it; the plain highlight style is shown instead.
            override fun onLoadCleared(placeholder: Drawable?) {
                if (shownBackground != null && item.background === shownBackground) applyHighlightFocus(item, focused)
                shownBackground = null
            }
        }
        highlightImageTargets[item] = target
        Glide.with(this)
            .load(normalizedUrl)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .into(target)
    }

    /**
     * Keeps active items (missing active counts as true) whose target or action matches an
     * accepted term by substring in either direction. Example: with Filmes accepted, target "Home"
     * with action "filme" passes via the action. Without terms, every active item passes; text
     * that does not parse yields an empty list, and results are sorted by
     * ActivePanelItemsOrderComparator.
     */
    private fun activePanelItems(rawJson: String, vararg acceptedTargets: String): List<JSONObject> {
        return runCatching {
            val wanted = acceptedTargets.map { it.lowercase(Locale.ROOT) }.toSet()
            val array = JSONArray(rawJson)
            val items = mutableListOf<JSONObject>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (!item.optBoolean("active", true)) continue
                val target = item.optString("target", "Home").lowercase(Locale.ROOT)
                val action = item.firstText("action", "actionType", "type", "kind", "area").lowercase(Locale.ROOT)
                if (wanted.isNotEmpty() &&
                    wanted.none { target.contains(it) || it.contains(target) } &&
                    (action.isBlank() || wanted.none { action.contains(it) || it.contains(action) })
                ) continue
                items.add(item)
            }
            items.sortedWith(ActivePanelItemsOrderComparator())
        }.getOrDefault(emptyList())
    }

    /**
     * Returns normalized image URLs of matching active banners; if none match, all active banners
     * are used. Each item gives the first non-blank field from the key list in order, and items
     * without any image are dropped.
     */
    private fun panelImages(rawJson: String, vararg acceptedTargets: String): List<String> {
        return runCatching {
            val wanted = acceptedTargets.map { it.lowercase(Locale.ROOT) }.toSet()
            val array = JSONArray(rawJson)
            val items = mutableListOf<JSONObject>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                if (!item.optBoolean("active", true)) continue
                val target = item.optString("target", "Home").lowercase(Locale.ROOT)
                // Matching works both ways: target "mobile home" contains "home", and target "cel"
                // is contained in "celular".
                if (wanted.isEmpty() || wanted.any { target.contains(it) || it.contains(target) }) {
                    items.add(item)
                }
            }
            val sourceItems = items.ifEmpty {
                val allItems = mutableListOf<JSONObject>()
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    if (item.optBoolean("active", true)) allItems.add(item)
                }
                allItems
            }
            sourceItems.sortedWith(PanelImagesOrderComparator())
                .mapNotNull { item ->
                    item.firstText(
                        "image",
                        "imageUrl",
                        "url",
                        "originalImage",
                        "mobileImage",
                        "desktopImage",
                        "tvImage",
                        "poster",
                        "posterUrl",
                        "logo",
                        "thumb",
                        "thumbnail",
                        "backdrop",
                        "banner"
                    ).takeIf { it.isNotBlank() }?.let { normalizePanelAssetUrl(it) }
                }
        }.getOrDefault(emptyList())
    }

    /**
     * Uses the same key priority as panelImages, so a tile and a banner built from the same item
     * pick the same image; a null item or missing image gives an empty string.
     */
    private fun highlightImageUrl(item: JSONObject?): String =
        item?.firstText(
            "image",
            "imageUrl",
            "url",
            "originalImage",
            "mobileImage",
            "desktopImage",
            "tvImage",
            "poster",
            "posterUrl",
            "logo",
            "thumb",
            "thumbnail",
            "backdrop",
            "banner"
        )?.takeIf { it.isNotBlank() }?.let { normalizePanelAssetUrl(it) }.orEmpty()

    private fun loadPanelImage(view: ImageView?, url: String) {
        if (view == null) return
        val normalizedUrl = normalizePanelAssetUrl(url)
        if (normalizedUrl.isBlank()) {
            view.visibility = android.view.View.GONE
            return
        }
        view.visibility = android.view.View.VISIBLE
        // FIT_XY stretches the banner to fill the view, ignoring its aspect ratio.
        view.scaleType = ImageView.ScaleType.FIT_XY
        Glide.with(this)
            .load(normalizedUrl)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .into(view)
    }

    private fun applyPanelBackground(backgroundUrl: String) {
        // Without the root view there is nothing to paint, so the call does nothing.
        val root = findViewById<android.view.View?>(R.id.mobileHomeRoot) ?: return
        val normalizedUrl = normalizePanelAssetUrl(backgroundUrl)
        // With no background URL, the theme root color is used and any earlier Glide background
        // target is left as it is.
        if (normalizedUrl.isBlank()) {
            val theme = GarbevanTheme.current(this)
            root.setBackgroundColor(theme.color(theme.root))
            return
        }
        // The previous background request is cleared before a new target replaces it.
        backgroundTarget?.let { Glide.with(this).clear(it) }
        backgroundTarget = PanelBackgroundTarget(root)
        Glide.with(this)
            .load(normalizedUrl)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .into(backgroundTarget!!)
    }

    companion object {
        /**
         * Treats the input as Unix seconds and formats it as day/month/year in the pt-BR locale. A
         * null, blank or non-numeric value such as "abc" returns "--", which callers read as
         * unknown.
         */
        internal fun formatExpireDate(expDate: String?): String {
            if (expDate.isNullOrBlank()) return "--"
            return try {
                val timestamp = expDate.toLong()
                SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(timestamp * 1000L))
            } catch (ex: Exception) {
                "--"
            }
        }

        /**
         * A stored home_mode of "mobile" or "tv" overrides detection. Otherwise mobile home needs
         * a non-television UI mode, no leanback or television feature, a touchscreen, and no
         * TV-box marker in the build strings; for example, a touch device whose model string
         * contains "x96" still gets the TV home.
         */
        fun shouldUseMobileHome(activity: AppCompatActivity): Boolean {
            val devicePrefs = activity.getSharedPreferences("garbevan_device", Context.MODE_PRIVATE)
            when (devicePrefs.getString("home_mode", "")) {
                "mobile" -> return true
                "tv" -> return false
            }

            val uiModeType = activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            val packageManager = activity.packageManager
            val leanback = packageManager.hasSystemFeature("android.software.leanback")
            val tvFeature = packageManager.hasSystemFeature("android.hardware.type.television")
            val touchscreen = packageManager.hasSystemFeature("android.hardware.touchscreen")
            // The build fields are joined and lowercased so each marker can match with a simple
            // contains.
            val marker = listOf(
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.DEVICE,
                Build.PRODUCT,
                Build.HARDWARE,
                Build.BOARD
            ).joinToString(" ").lowercase(Locale.ROOT)

            val looksLikeTvBox = listOf(
                "mxq",
                "tv box",
                "tvbox",
                "androidtv",
                "android tv",
                "amlogic",
                "rockchip",
                "allwinner",
                "x96",
                "h96",
                "tx3",
                "t95"
            ).any { marker.contains(it) }

            return uiModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                !leanback &&
                !tvFeature &&
                touchscreen &&
                !looksLikeTvBox
        }
    }
}

/**
 * Refreshes health alerts; only when something changed and the activity is alive does it refresh
 * the badge and show the next alert. It skips the alert while an app update is pending, a trial
 * notice is queued, or a panel dialog is open, so dialogs do not stack.
 */
internal fun Activity.refreshSystemHealthAlerts(refreshNotificationBadge: () -> Unit) {
    SystemHealthAlertManager.refresh(this) { updated ->
        if (!updated || isFinishing || isDestroyed) return@refresh
        refreshNotificationBadge()
        val prefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        if (PanelMessageManager.hasNewerAppUpdate(this) ||
            prefs.getBoolean("trial_home_notice_pending", false) ||
            PanelMessageManager.isDialogShowing()
        ) return@refresh
        SystemHealthAlertManager.showNext(this) { refreshNotificationBadge() }
    }
}

/**
 * Opens the single most important notification: a pending app update first, then the next health
 * alert, then a bell message, then a home message. Each show call reports whether it showed
 * something, and the first true one ends the chain. If none did, a "no new notifications" dialog
 * appears.
 */
internal fun Activity.showNotification(refreshNotificationBadge: () -> Unit) {
    val panelPrefs = getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
    if (PanelMessageManager.hasNewerAppUpdate(this)) {
        val version = panelPrefs.getString("update_version_name", "").orEmpty()
        val message = panelPrefs.getString("update_message", "Nova atualizacao disponivel").orEmpty()
            .ifBlank { "Nova atualizacao disponivel" }
        val body = buildString {
            append(message)
            // The version line is appended only when a version name is stored.
            if (version.isNotBlank()) append("\n\nVersao: $version")
        }
        GarbevanMessageDialog.show(
            this,
            "Atualizacao disponivel",
            body,
            "ATUALIZAR AGORA",
            "DEPOIS",
            {
                startActivity(
                    Intent(this, SettingsActivity::class.java).putExtra("garbevan.start_update", true)
                )
            }
        )
        return
    }
    if (SystemHealthAlertManager.showNext(this) {
        refreshNotificationBadge()
    }) return
    if (PanelMessageManager.showBellMessageIfNeeded(this) {
        refreshNotificationBadge()
    }) return
    if (PanelMessageManager.showHomeMessageIfNeeded(this) {
        refreshNotificationBadge()
    }) return
    GarbevanMessageDialog.show(this, "Notificacoes", "Nenhuma notificacao nova.")
}

internal fun Context.applyNotificationBadge(txtNotification: TextView) {
    val theme = GarbevanTheme.current(this)
    val unread = PanelMessageManager.unreadCount(this)
    // Example: 0 unread shows nothing, 7 shows "7", and 150 shows "99+".
    txtNotification.text = when {
        unread <= 0 -> ""
        unread > 99 -> "99+"
        else -> unread.toString()
    }
    txtNotification.setTextColor(
        if (unread > 0) Color.parseColor("#FF3B3B") else theme.color(theme.accent)
    )
    txtNotification.typeface = android.graphics.Typeface.DEFAULT_BOLD
}

internal fun Activity.applyPanelLogo(logoUrl: String) {
    // Screens without the logo view are left unchanged.
    val logo = findViewById<ImageView?>(R.id.imgHomeLogo) ?: return
    val normalizedUrl = normalizePanelAssetUrl(logoUrl)
    logo.visibility = android.view.View.VISIBLE
    logo.scaleType = ImageView.ScaleType.FIT_CENTER
    if (normalizedUrl.isBlank()) {
        // A blank URL shows the bundled logo, and a failed load falls back to the same drawable.
        logo.setImageResource(R.drawable.logo_ultimate_transparent)
        return
    }
    Glide.with(this)
        .load(normalizedUrl)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(false)
        .error(R.drawable.logo_ultimate_transparent)
        .into(logo)
}

/**
 * Turns a highlight item into an intent for the matching content screen, with either a category to
 * open or a search that auto-opens its first result. The title falls back to the tile's first text
 * line, and the query to search, then to the title.
 */
internal fun Activity.openHomeHighlight(item: JSONObject?, fallbackText: String) {
    val title = item?.optString("title", "")?.trim()?.takeIf { it.isNotBlank() }
        ?: fallbackText.lineSequence().firstOrNull().orEmpty()
    val rawTarget = item?.firstText("action", "actionType", "target", "area").orEmpty()
    val query = item?.optString("query", "")?.trim()?.takeIf { it.isNotBlank() }
        ?: item?.optString("search", "")?.trim()?.takeIf { it.isNotBlank() }
        ?: title
    val category = item?.firstText("category", "categoryName", "categoria", "openCategory").orEmpty()
        .replace("\n", " ")
        .trim()
    val openMode = item?.firstText("openMode", "mode", "actionMode").orEmpty()
        .lowercase(Locale.ROOT)
    val year = item?.firstText("year", "releaseYear", "ano", "launchYear").orEmpty().trim()
    val season = item?.firstText("season", "temporada", "initialSeason").orEmpty().trim()
    // A target of Home, Mobile or Celular is replaced by a guess from the text, so the choice
    // below always sees a content area.
    val target = inferHighlightTarget(rawTarget, title, query, year)
    // Checks run in order, so a target mentioning both "filme" and "serie" opens movies; anything
    // unrecognized, such as "Canal", opens live channels.
    val intent = when {
        target.lowercase(Locale.ROOT).contains("filme") -> Intent(this, MoviesActivity::class.java)
        target.lowercase(Locale.ROOT).let { it.contains("serie") || it.contains("série") } ->
            Intent(this, SeriesStreamingActivity::class.java)
        target.lowercase(Locale.ROOT).contains("kid") -> Intent(this, KidsActivity::class.java)
        else -> Intent(this, LiveChannelsActivity::class.java)
    }
    // Category mode applies when a category is set or openMode mentions a category or list.
    // Automatic entries with a category, such as ESPORTES, therefore open that category without
    // auto-playing.
    val categoryMode = category.isNotBlank() || listOf("categoria", "category", "lista", "list").any {
        openMode.contains(it)
    }
    if (categoryMode) {
        intent.putExtra("garbevan.initial_category", category.ifBlank { query.ifBlank { title } })
        intent.putExtra("garbevan.auto_open_first", false)
    } else if (query.isNotBlank()) {
        // Live channels take the query as a direct-open request; the other screens take it as an
        // initial search.
        if (intent.component?.className?.endsWith("LiveChannelsActivity") == true) {
            intent.putExtra("garbevan.direct_open_query", query)
        } else {
            intent.putExtra("garbevan.initial_search", query)
        }
        intent.putExtra("garbevan.auto_open_first", true)
        if (year.isNotBlank()) intent.putExtra("garbevan.initial_year", year)
        if (season.isNotBlank()) intent.putExtra("garbevan.initial_season", season)
    }
    // The retry callback rebuilds the same intent from the same item.
    SafeContentLauncher.openScreen(this, intent, "mobile_highlight") { openHomeHighlight(item, fallbackText) }
}

/**
 * An explicit target other than Home, Mobile or Celular is returned unchanged. Otherwise the raw
 * target, title and query are searched, with a year or movie words taking priority over series,
 * then kids. Example: target "Home" with title "Desenhos infantil" gives "Kids".
 */
private fun inferHighlightTarget(rawTarget: String, title: String, query: String, year: String): String {
    val typed = rawTarget.trim()
    if (typed.isNotBlank() && !typed.equals("Home", true) && !typed.equals("Mobile", true) && !typed.equals("Celular", true)) {
        return typed
    }
    val context = "$rawTarget $title $query".lowercase(Locale.ROOT)
    return when {
        year.isNotBlank() || "filme" in context || "movie" in context || "lancamento" in context -> "Filme"
        "serie" in context || "série" in context || "series" in context -> "Serie"
        "kid" in context || "infantil" in context -> "Kids"
        else -> "Canal"
    }
}

// Relative panel paths are resolved against the panel asset host
internal fun normalizePanelAssetUrl(value: String): String {
    // Absolute http or https URLs and inline data images pass through trimmed; blank input stays
    // blank. Any other value gets the asset host prefix with its leading slashes removed, so
    // "/img/a.png" and "img/a.png" resolve to the same URL.
    val trimmed = value.trim()
    return if (trimmed.isNotBlank() &&
        !trimmed.startsWith("http://", true) &&
        !trimmed.startsWith("https://", true) &&
        !trimmed.startsWith("data:image", true)
    ) {
        "https://assets.example/panel-assets/" + trimmed.trimStart('/')
    } else {
        trimmed
    }
}

/**
 * Returns the trimmed value of the first key whose value is not blank, checking keys in the given
 * order. Example: with a blank image and url "a.png", the result is "a.png"; if no key has text,
 * it returns an empty string.
 */
internal fun JSONObject.firstText(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key, "").trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

internal fun Context.styleButton(button: Button, focused: Boolean) {
    val theme = GarbevanTheme.current(this)
    // The tint list is cleared so the drawable colors below are not recolored by the button's
    // default tint.
    button.backgroundTintList = null
    button.background = GradientDrawable().apply {
        cornerRadius = dpToPx(8).toFloat()
        setColor(theme.color(if (focused) theme.focusFill else theme.panel))
        // Focused buttons get the focus fill, a 2 dp focus-colored stroke and bold text; unfocused
        // ones use the panel fill with a 1 dp card stroke.
        setStroke(dpToPx(if (focused) 2 else 1), theme.color(if (focused) theme.focus else theme.cardStroke))
    }
    button.setTextColor(theme.color(theme.text))
    button.typeface = if (focused) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
}

/**
 * Multiplies by screen density and truncates toward zero, so fractional pixels are dropped.
 */
internal fun Context.dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * The notice RemoteAccessManager queues for a new trial (trial_home_notice_*), shown once on the
 * home; either button acknowledges it (UltimateHomeActivityTrialAccessAcknowledgeAction).
 */
internal fun Activity.showTrialNoticeIfNeeded() {
    val prefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
    // Does nothing unless a trial notice is pending; the stored key is passed to the acknowledge
    // action so it can mark that notice.
    if (!prefs.getBoolean("trial_home_notice_pending", false)) return
    val acknowledge = UltimateHomeActivityTrialAccessAcknowledgeAction(prefs, prefs.getString("trial_home_notice_key", "").orEmpty())
    GarbevanMessageDialog.show(
        this,
        "Teste liberado",
        "Usuario: ${prefs.getString("trial_home_notice_user", "").orEmpty()}\n" +
            "Servidor: ${prefs.getString("trial_home_notice_server", "").orEmpty()}",
        onPositive = acknowledge,
        onNegative = acknowledge
    )
}
