/*
 * Keeps the live, movie and series catalogs of the active server in memory and on disk, and
 * reports progress to listeners as SyncState values posted on the main thread. Each public entry
 * point reads the login from preferences, tags it with a new generation token through
 * beginLatestPreload, and hands it to startPreload. startPreload walks the DNS list through
 * tryPreloadDns and verifyDnsContent, then preloadWithApi fetches live, movies and series in that
 * order, and finishPreload records the result. Every step calls isLatestPreload first and hands
 * obsolete work to discardObsoletePreload, so only the newest generation can write caches or run
 * callbacks. Callbacks wait in maps keyed by requestKey or cacheKey under the object's monitor,
 * and each one is taken out of its map when it is delivered.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.SeriesItem
import com.garbevan.ultimate.network.XtreamApi
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ContentPreloadManager {
    /**
     * running false with progress 100 marks a finished run. background is true for runs started
     * without visible progress, and for foreground runs that continueActiveSyncInBackground or
     * dispatchLiveReadyCallbacks switched over.
     */
    data class SyncState(
        val running: Boolean,
        val progress: Int,
        val message: String,
        val background: Boolean = false
    )

    /**
     * notifyState delivers every change on the main thread. addListener also calls it once, at
     * once, on the caller's thread.
     */
    interface Listener {
        fun onSyncStateChanged(state: SyncState)
    }

    /**
     * notifyMovieCatalogUpdated calls this on the main thread with the kids and hot movie cache
     * keys after buildAudienceMovieCachesAsync stores them.
     */
    interface CatalogListener {
        fun onMovieCatalogUpdated(cacheKey: String)
    }

    /**
     * Chooses which disk cache warmSectionCache loads into memory.
     */
    enum class HomeSection {
        LIVE,
        MOVIES,
        SERIES
    }

    private const val TAG = "ContentPreload"
    /**
     * Delay between posting the cache-ready callback and starting audience cache warm-up when
     * synchronizeAfterCacheRestore finds a full cache.
     */
    private const val AUDIENCE_WARMUP_DELAY_MS = 2_000L
    /**
     * Minimum gap, five minutes, between two refreshes that synchronizeAfterCacheRestore starts
     * for the same cacheKey. The times are kept in appOpenSyncTimes.
     */
    private const val BACKGROUND_SYNC_RETRY_MS = 5L * 60L * 1000L
    /**
     * A catalog counts as fresh for fifteen minutes after markCacheSynced. While it is fresh, an
     * app open with a full cache does not refresh.
     */
    private const val CACHE_TTL_MS = 15L * 60L * 1000L
    /**
     * Preference file holding the last_ sync timestamps, the pending_ migration flags and the
     * version_ app codes.
     */
    private const val SYNC_PREFS = "garbevan_sync_cache"
    /**
     * Listener updates, ready callbacks and completion callbacks are all posted here.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker at lowered priority, so kids and hot builds for live, movies and series run
     * one at a time in submission order.
     */
    private val audienceCacheExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-audience-cache").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    /**
     * A single worker at lowered priority. processLiveCatalog runs its dedupe, sort and index work
     * here, away from the main thread.
     */
    internal val catalogProcessExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-catalog-index").apply {
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    private val listeners = mutableSetOf<Listener>()
    private val catalogListeners = linkedSetOf<CatalogListener>()
    @Volatile private var currentState = SyncState(false, 0, "Pronto")
    /**
     * requestKeys whose download is in flight. A second startPreload with the same key only
     * registers its callbacks. takePreloadCallbacks or discardObsoletePreload removes the key.
     */
    private val loadingKeys = mutableSetOf<String>()
    /**
     * begin() hands out the token for a new run, isCurrent tests a token, and invalidate() makes
     * the current token stale.
     */
    private val preloadGenerations = PreloadGenerationPolicy()
    /**
     * Wall-clock time of the last background refresh that synchronizeAfterCacheRestore started,
     * per cacheKey. forcePreloadForActiveServer removes the entry.
     */
    private val appOpenSyncTimes = mutableMapOf<String, Long>()
    /**
     * cacheKeys whose disk caches prepareCache has fully loaded. Only
     * resetTransientStateForServerSwitch clears it, so each key is loaded once per reset.
     */
    private val preparedCacheKeys = mutableSetOf<String>()
    /**
     * Callers waiting on an in-flight prepareCache load, per cacheKey. The first entry in a list
     * is the one that starts the load.
     */
    private val cachePrepareCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    /**
     * Marked per cacheKey, while the waiting callbacks below are keyed per cacheKey and job token.
     * Once a key is marked, a later generation gets its callback at once.
     */
    private val preparedAudienceCacheKeys = mutableSetOf<String>()
    private val audienceCachePrepareCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    /**
     * Completion callbacks per requestKey. Each receives the list of section labels that failed,
     * empty on full success.
     */
    private val preloadCompletionCallbacks = mutableMapOf<String, MutableList<(List<String>) -> Unit>>()
    /**
     * Callbacks waiting for the live catalog of a run. Each is delivered at most once, by
     * dispatchLiveReadyCallbacks.
     */
    private val preloadLiveReadyCallbacks = mutableMapOf<String, MutableList<() -> Unit>>()
    /**
     * Live cacheKeys with a warmSectionCache disk load in flight, so repeated LIVE prioritisation
     * does not queue duplicate loads.
     */
    private val warmingLiveCacheKeys = mutableSetOf<String>()

    /**
     * Used twice in buildAudienceLiveCachesAsync: as includeTerms for isKidsContent, and as
     * substrings looked for in the normalized "name category" text.
     */
    internal val KIDS_LIVE_TERMS = listOf(
        "desenho",
        "desenhos",
        "infantil",
        "kids",
        "cartoon",
        "disney",
        "nick",
        "toon",
        "baby",
        "junior",
        "",
        "anime",
        "animes",
        "naruto",
        "dragon ball",
        "dragonball",
        "pokemon",
        "digimon"
    ).filter { it.isNotEmpty() }
    /**
     * Looked for as substrings after normalizeText. Any occurrence counts, including one inside a
     * longer word.
     */
    private val ADULT_FILTERS = listOf("adult", "xxx", "hot", "onlyfans", "only fans", "privacy")

    /**
     * invalidate() makes every in-flight step fail isLatestPreload. The maps are cleared without
     * calling the callbacks they hold, so waiting callers are never answered. appOpenSyncTimes is
     * kept, and the state is replaced without notifyState, so listeners learn of it only with the
     * next notification.
     */
    @Synchronized
    fun resetTransientStateForServerSwitch() {
        loadingKeys.clear()
        preloadGenerations.invalidate()
        preparedCacheKeys.clear()
        cachePrepareCallbacks.clear()
        preparedAudienceCacheKeys.clear()
        audienceCachePrepareCallbacks.clear()
        preloadCompletionCallbacks.clear()
        preloadLiveReadyCallbacks.clear()
        warmingLiveCacheKeys.clear()
        currentState = SyncState(false, 0, "Pronto")
    }

    /**
     * The immediate call runs on the caller's thread, not through mainHandler.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onSyncStateChanged(currentState)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addCatalogListener(listener: CatalogListener) {
        synchronized(catalogListeners) {
            catalogListeners.add(listener)
        }
    }

    fun removeCatalogListener(listener: CatalogListener) {
        synchronized(catalogListeners) {
            catalogListeners.remove(listener)
        }
    }

    /**
     * Returns without effect when no login is saved. prepareCache loads every disk cache first.
     * startPreload then runs with refreshExisting false, so sections already in memory are
     * skipped, and without visible progress.
     */
    fun preloadForActiveServer(context: Context) {
        val login = getLoginData(context) ?: return
        val activeLogin = beginLatestPreload(login)
        val appContext = context.applicationContext
        prepareCache(appContext, activeLogin) {
            startPreload(context.applicationContext, activeLogin, showProgress = false, refreshExisting = false)
        }
    }

    /**
     * With no login the callback is still posted, so a caller waiting on it is released. Otherwise
     * the live disk cache is loaded, and SyncActiveServerOnOpenAction continues with the login of
     * the new generation and a deliverer wrapped around the one-shot callback.
     */
    fun syncForActiveServerOnAppOpen(context: Context, onCacheReady: (() -> Unit)? = null) {
        val login = getLoginData(context)
        if (login == null) {
            onCacheReady?.let { mainHandler.post(it) }
            return
        }

        val activeLogin = beginLatestPreload(login)
        val appContext = context.applicationContext
        val cacheReadyOnce = OneShotAction(onCacheReady)
        ContentDiskCache.loadLiveAsync(
            appContext,
            activeLogin.cacheKey,
            SyncActiveServerOnOpenAction(activeLogin, appContext, DeliverCacheReadyAction(cacheReadyOnce))
        )
    }

    /**
     * Starts a new generation, so the previous server's work becomes obsolete. Movies and series
     * are loaded from disk with no-op completions. Only the completion of the live load leads on
     * to synchronizeAfterCacheRestore.
     */
    fun syncForServerSwitch(context: Context, onLiveReady: () -> Unit) {
        val login = getLoginData(context)
        if (login == null) {
            mainHandler.post(onLiveReady)
            return
        }

        val activeLogin = beginLatestPreload(login)
        val appContext = context.applicationContext
        val readyDelivered = AtomicBoolean(false)
        // Hands the ready signal to the caller only once.
        val deliverReady = ServerSwitchReadyDeliverer(appContext, activeLogin, readyDelivered, onLiveReady)
        // Completions ignored. Neither load is waited for before the live completion runs.
        ContentDiskCache.loadMoviesAsync(appContext, movieCacheKey(activeLogin), ServerSwitchNoOpFirst)
        ContentDiskCache.loadSeriesAsync(appContext, seriesCacheKey(activeLogin), ServerSwitchNoOpSecond)
        ContentDiskCache.loadLiveAsync(appContext, activeLogin.cacheKey) {
            synchronizeAfterCacheRestore(appContext, activeLogin, deliverReady)
        }
    }

    /**
     * The flag stays set until finishPreload succeeds with no failed section. While it is set,
     * synchronizeAfterCacheRestore runs a foreground sync and refuses to report a cached live
     * catalog as ready.
     */
    fun markServerSwitchPending(context: Context) {
        val login = getLoginData(context) ?: return
        val activeLogin = beginLatestPreload(login)
        syncPrefs(context).edit().putBoolean(pendingSyncKey(activeLogin.syncKey), true).apply()
    }

    /**
     * Decides, from memory and preferences, between serving the cache and syncing. Full cache and
     * no pending flag: ready now, warm-up later, and a background refresh only if the cache is
     * stale. Otherwise a foreground sync runs. Its live-ready signal is delivered at once when a
     * cached live catalog can stand in, and when live arrives if not.
     */
    internal fun synchronizeAfterCacheRestore(
        context: Context,
        login: LoginData,
        onCacheReady: (() -> Unit)?
    ) {
        // A newer generation has started, so this restore's callbacks are dropped instead of
        // delivered.
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        // All three catalogs must be in memory. Live alone sends the code to the else branch.
        val hasFullCache = hasFullCache(login.cacheKey, movieCacheKey(login), seriesCacheKey(login))
        val syncPrefs = syncPrefs(context)
        val pendingMigration = syncPrefs.getBoolean(pendingSyncKey(login.syncKey), false)
        // A differing version is only recorded below. It does not force a sync.
        val syncedVersion = syncPrefs.getInt(versionSyncKey(login.cacheKey), 0)
        val currentVersion = AppVersion.code(context)

        if (hasFullCache && !pendingMigration) {
            if (syncedVersion != currentVersion) {
                syncPrefs.edit().putInt(versionSyncKey(login.cacheKey), currentVersion).apply()
            }
            // Checked again on the main thread, because a newer generation may start between the
            // post and its run.
            onCacheReady?.let { ready ->
                mainHandler.post {
                    if (isLatestPreload(login)) ready()
                }
            }
            // warmAudienceCaches repeats the generation check when the delay ends.
            mainHandler.postDelayed({
                warmAudienceCaches(context, login, CacheRestoreNoOp)
            }, AUDIENCE_WARMUP_DELAY_MS)
            val now = System.currentTimeMillis()
            // Example: the last sync was 20 minutes ago, so the cache is stale, but the last
            // app-open refresh was 3 minutes ago. 180000 ms is under 300000 ms, so no refresh
            // starts and the state is set to finished.
            val lastAppOpenSync = synchronized(this) { appOpenSyncTimes[login.cacheKey] ?: 0L }
            if (!isCacheFresh(context, login.cacheKey) && now - lastAppOpenSync >= BACKGROUND_SYNC_RETRY_MS) {
                // Recorded before the refresh starts, so an app open within five minutes does not
                // start another even if this one fails.
                synchronized(this) { appOpenSyncTimes[login.cacheKey] = now }
                startPreload(
                    context,
                    login,
                    showProgress = false,
                    refreshExisting = true,
                    allowCachedLiveReady = true
                )
            } else {
                notifyState(SyncState(false, 100, "Pronto"))
            }
        } else {
            // With a live catalog in memory and no pending migration, the caller is released now
            // and the sync continues in the background.
            val continueInBackground = !pendingMigration && LivePreloadStore.cache.containsKey(login.cacheKey)
            if (continueInBackground && onCacheReady != null) {
                mainHandler.post {
                    if (isLatestPreload(login)) onCacheReady()
                }
            }
            // The live-ready signal is passed on only when it was not already posted above, so the
            // caller gets it once.
            startPreload(
                context,
                login,
                showProgress = true,
                refreshExisting = true,
                onLiveReady = if (continueInBackground) null else onCacheReady,
                allowCachedLiveReady = !pendingMigration
            )
            // Runs after startPreload has set the running state, so the switch to background has a
            // running foreground state to act on.
            if (continueInBackground) {
                continueActiveSyncInBackground()
            }
        }
    }

    /**
     * Does not start a generation. It only loads the chosen section's disk cache into memory.
     */
    fun prioritizeHomeSection(context: Context, section: HomeSection) {
        val login = getLoginData(context) ?: return
        val appContext = context.applicationContext
        warmSectionCache(appContext, login, section)
    }

    private fun warmSectionCache(context: Context, login: LoginData, section: HomeSection) {
        when (section) {
            HomeSection.LIVE -> {
                // add() returns false when a load for this key is already in flight. Together with
                // the memory check, this lets at most one live load run per key.
                val shouldWarm = synchronized(this) {
                    !LivePreloadStore.cache.containsKey(login.cacheKey) &&
                        warmingLiveCacheKeys.add(login.cacheKey)
                }
                if (!shouldWarm) return
                ContentDiskCache.loadLiveAsync(context, login.cacheKey) {
                    // Removed on completion, so a later call can load again if the catalog is
                    // still missing from memory.
                    synchronized(this) { warmingLiveCacheKeys.remove(login.cacheKey) }
                }
            }
            HomeSection.MOVIES -> {
                // Movies and series have no in-flight check here, so repeated calls start repeated
                // loads.
                ContentDiskCache.loadMoviesAsync(context, movieCacheKey(login), SectionCacheNoOpFirst)
            }
            HomeSection.SERIES -> {
                ContentDiskCache.loadSeriesAsync(context, seriesCacheKey(login), SectionCacheNoOpSecond)
            }
        }
    }

    /**
     * Always syncs from the network. With no login the callback is posted at once. With a cached
     * live catalog the caller is released now and the sync goes to the background.
     */
    fun forcePreloadForActiveServer(context: Context, onLiveReady: (() -> Unit)? = null) {
        val login = getLoginData(context) ?: run {
            onLiveReady?.let { mainHandler.post(it) }
            return
        }
        val activeLogin = beginLatestPreload(login)
        // Clearing the entry makes the next app-open check treat the last refresh as time 0, so it
        // may refresh at once.
        synchronized(this) { appOpenSyncTimes.remove(activeLogin.cacheKey) }
        val hasCachedLive = LivePreloadStore.cache.containsKey(activeLogin.cacheKey)
        if (hasCachedLive) {
            onLiveReady?.let {
                mainHandler.post {
                    if (isLatestPreload(activeLogin)) it()
                }
            }
        }
        // refreshExisting true makes every section download again, even if it is in memory.
        startPreload(
            context.applicationContext,
            activeLogin,
            showProgress = true,
            refreshExisting = true,
            onLiveReady = if (hasCachedLive) null else onLiveReady,
            allowCachedLiveReady = true
        )
        if (hasCachedLive) continueActiveSyncInBackground()
    }

    /**
     * Acts only on a running foreground sync. Progress is kept, and the message and background
     * flag change.
     */
    @Synchronized
    fun continueActiveSyncInBackground() {
        if (!currentState.running || currentState.background) return
        notifyState(
            currentState.copy(
                message = "Conteudo disponivel; atualizando em segundo plano",
                background = true
            )
        )
    }

    /**
     * With no login, onComplete runs at once on the caller's thread with the access failure label,
     * and null is returned. Otherwise the sync runs without visible progress, and the returned
     * function can cancel it.
     */
    @Synchronized
    fun refreshForActiveServer(
        context: Context,
        onComplete: ((List<String>) -> Unit)
    ): (() -> Unit)? {
        val login = getLoginData(context) ?: run {
            onComplete(listOf("acesso ao servidor"))
            return null
        }
        val activeLogin = beginLatestPreload(login)
        startPreload(
            context.applicationContext,
            activeLogin,
            showProgress = false,
            refreshExisting = true,
            onComplete = onComplete,
            allowCachedLiveReady = true
        )
        return ManualRefreshCanceller(activeLogin)
    }

    /**
     * Downloads, with progress, the catalog of an access that is not active yet (a panel command),
     * on the first of urls whose content answers. onDone runs on the main thread with that URL, or
     * null, and the parts that failed. The returned function cancels it.
     */
    fun prepareRemoteCatalog(
        context: Context,
        server: String,
        urls: List<String>,
        user: String,
        pass: String,
        onProgress: (SyncState) -> Unit,
        onDone: (String?, List<String>) -> Unit
    ): (() -> Unit)? {
        // urls must not be empty: first() throws otherwise. The new generation makes any sync of
        // the active server stale.
        val login = beginLatestPreload(LoginData(server, urls.first(), urls, user, pass))
        // Passes every global state to onProgress while this download runs. addListener calls it
        // once at once with the current state.
        val listener = object : Listener {
            override fun onSyncStateChanged(state: SyncState) = onProgress(state)
        }
        addListener(listener)
        // Cancelling also reaches this callback: discardObsoletePreload posts "sincronização
        // interrompida", so onDone gets a null URL and that one label.
        startPreload(context.applicationContext, login, showProgress = true, refreshExisting = true, onComplete = { failed ->
            removeListener(listener)
            // The URL that answered is the one the preload saved for the server.
            val dns = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
                .getString("${login.server}_url", "").orEmpty().takeIf { failed.isEmpty() && it in urls }
            onDone(dns, failed)
        })
        // Removing the listener twice, here and in the completion, has no further effect.
        return {
            removeListener(listener)
            cancelManualRefresh(login)
        }
    }

    /**
     * Acts only when this login is still the latest and its request is loading. invalidate() makes
     * every queued step drop its work. The completion callbacks receive the interruption label,
     * and listeners get a finished background state.
     */
    @Synchronized
    internal fun cancelManualRefresh(login: LoginData) {
        if (!isLatestPreload(login) || !loadingKeys.contains(login.requestKey)) return
        preloadGenerations.invalidate()
        discardObsoletePreload(login)
        notifyState(SyncState(false, 100, "Atualização interrompida", background = true))
    }

    /**
     * Registers the callbacks, decides whether live-ready can be delivered from cache, and joins a
     * run already loading under the same requestKey. Otherwise it sets the opening state and
     * starts at the first DNS.
     */
    internal fun startPreload(
        context: Context,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        onComplete: ((List<String>) -> Unit)? = null,
        onLiveReady: (() -> Unit)? = null,
        allowCachedLiveReady: Boolean = true
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }

        var liveReadyNow: (() -> Unit)? = null
        // The registrations and the add to loadingKeys happen under one lock, so a run that
        // finishes meanwhile cannot miss these callbacks.
        val alreadyLoading = synchronized(this) {
            onComplete?.let {
                preloadCompletionCallbacks.getOrPut(login.requestKey) { mutableListOf() }.add(it)
            }
            if (onLiveReady != null) {
                val migrationPending = syncPrefs(context).getBoolean(pendingSyncKey(login.syncKey), false)
                // Decided from three facts: whether live is in memory, the pending flag and the
                // caller's permission. When the answer is no, the callback waits for
                // dispatchLiveReadyCallbacks.
                if (CatalogReadyPolicy.canDeliverCachedLive(
                        LivePreloadStore.cache.containsKey(login.cacheKey),
                        migrationPending,
                        allowCachedLiveReady
                    )
                ) {
                    liveReadyNow = onLiveReady
                } else {
                    preloadLiveReadyCallbacks.getOrPut(login.requestKey) { mutableListOf() }.add(onLiveReady)
                }
            }
            !loadingKeys.add(login.requestKey)
        }
        // Posted outside the lock and checked again on the main thread for a newer generation.
        liveReadyNow?.let { callback ->
            mainHandler.post {
                if (isLatestPreload(login)) callback()
            }
        }
        // Joined a run already in flight. Re-sending the current state lets listeners that were
        // just added see it.
        if (alreadyLoading) {
            notifyState(currentState)
            return
        }

        // Set through notifyState instead of notifyProgress, so a new run starts again at 2 or 1
        // even after a previous run reached 100.
        if (showProgress) {
            notifyState(SyncState(true, 2, "Validando servidor"))
        } else {
            notifyState(SyncState(true, 1, "Sincronizando em segundo plano", background = true))
        }
        tryPreloadDns(context, login, showProgress, refreshExisting, 0)
    }

    /**
     * Tries the DNS at dnsIndex and moves to dnsIndex + 1 on failure. Past the end of the list it
     * ends in finishPreloadUnavailable. An empty baseUrls list falls back to baseUrl alone.
     */
    internal fun tryPreloadDns(
        context: Context,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        dnsIndex: Int
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        val dnsList = login.baseUrls.ifEmpty { listOf(login.baseUrl) }
        if (dnsIndex !in dnsList.indices) {
            finishPreloadUnavailable(login, showProgress)
            return
        }

        val dnsUrl = dnsList[dnsIndex]
        // The transfer hook exists only for visible runs, so background downloads send no byte
        // progress.
        val onTransferProgress = if (showProgress) {
            { action: String, bytesRead: Long, totalBytes: Long ->
                notifyTransferProgress(action, bytesRead, totalBytes)
            }
        } else null
        // A client that cannot be built moves straight to the next DNS, without any network call.
        val api = runCatching { RetrofitClient.create(dnsUrl, onTransferProgress) }.getOrNull()
        if (api == null) {
            tryPreloadDns(context, login, showProgress, refreshExisting, dnsIndex + 1)
            return
        }

        // Example: DNS 1 shows 3%, DNS 2 shows 4%, and DNS 3 and later stay at 5%.
        notifyProgressIfVisible(showProgress, (dnsIndex + 3).coerceAtMost(5), "Testando DNS ${dnsIndex + 1}")
        // The login result goes to TryPreloadDnsCallback, together with this index, the client and
        // the DNS URL.
        api.login(login.username, login.password)
            .enqueue(TryPreloadDnsCallback(context, api, login, dnsUrl, showProgress, refreshExisting, dnsIndex))
    }

    /**
     * Second check on a DNS that accepted the login: it asks for live categories. nextDnsIndex
     * goes to the callback, so a failed check can resume with the next DNS.
     */
    internal fun verifyDnsContent(
        context: Context,
        api: XtreamApi,
        login: LoginData,
        dnsUrl: String,
        showProgress: Boolean,
        refreshExisting: Boolean,
        nextDnsIndex: Int
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        notifyProgressIfVisible(showProgress, 6, "Validando canais do servidor")
        api.getLiveCategories(login.username, login.password)
            .enqueue(DnsContentVerifyCallback(context, login, showProgress, refreshExisting, nextDnsIndex, api, dnsUrl))
    }

    /**
     * Runs the three sections one after another. Each starts only from the previous onDone, and a
     * failed section does not stop the next one. Verified live lists, when both are given, are
     * used instead of downloading again.
     */
    internal fun preloadWithApi(
        context: Context,
        api: XtreamApi,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        verifiedLiveCategories: List<Category>? = null,
        verifiedLiveChannels: List<LiveChannel>? = null
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        preloadLive(
            context,
            api,
            login,
            showProgress,
            refreshExisting,
            verifiedLiveCategories,
            verifiedLiveChannels
        ) { ok ->
            preloadMovies(context, api, login, showProgress, refreshExisting) { okMovies ->
                preloadSeries(context, api, login, showProgress, refreshExisting) { okSeries ->
                    val failed = mutableListOf<String>()
                    if (!ok) failed.add("canais")
                    if (!okMovies) failed.add("filmes")
                    if (!okSeries) failed.add("séries")
                    finishPreload(context, login, showProgress, failed)
                }
            }
        }
    }

    /**
     * Only a run with no failed section stamps the sync time and app version and clears the
     * pending flag. After a partial failure the cache stays stale and a migration stays pending,
     * so a later open syncs again.
     */
    private fun finishPreload(
        context: Context,
        login: LoginData,
        showProgress: Boolean,
        failedSections: List<String>
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        val cacheKey = login.cacheKey
        // Removing the callbacks also removes the requestKey from loadingKeys, so a new start with
        // this key begins a fresh run.
        val callbacks = takePreloadCallbacks(login.requestKey)
        if (failedSections.isEmpty()) {
            markCacheSynced(context, cacheKey)
            syncPrefs(context)
                .edit()
                .putInt(versionSyncKey(cacheKey), AppVersion.code(context))
                .remove(pendingSyncKey(login.syncKey))
                .apply()
        }
        // Runs even after failures. warmAudienceCaches returns at once when the cacheKey is
        // already prepared.
        warmAudienceCaches(context, login, FinishPreloadDone)
        val message = if (failedSections.isEmpty()) {
            "Conteúdo sincronizado"
        } else {
            "Falha ao atualizar: ${failedSections.joinToString()}"
        }
        if (showProgress) {
            // At 100, notifyProgress sets running to false. It is skipped when 100 with this
            // message is already the state.
            notifyProgress(100, message)
        } else {
            notifyState(SyncState(false, 100, message, background = true))
        }
        // Each callback is posted on its own, and an exception in one does not stop the others.
        callbacks.forEach { callback ->
            mainHandler.post {
                runCatching { callback(failedSections) }
            }
        }
    }

    /**
     * No DNS worked. Live-ready waiters are still released, and completion callbacks receive the
     * access failure label.
     */
    private fun finishPreloadUnavailable(login: LoginData, showProgress: Boolean) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        dispatchLiveReadyCallbacks(login.requestKey)
        val callbacks = takePreloadCallbacks(login.requestKey)
        if (showProgress) {
            notifyProgress(100, "Conteudo indisponivel")
        } else {
            notifyState(SyncState(false, 100, "Conteudo indisponivel", background = true))
        }
        callbacks.forEach { callback ->
            mainHandler.post {
                runCatching { callback(listOf("acesso ao servidor")) }
            }
        }
    }

    /**
     * The loading key and the callbacks come out together, under one lock.
     */
    private fun takePreloadCallbacks(key: String): List<(List<String>) -> Unit> {
        return synchronized(this) {
            loadingKeys.remove(key)
            preloadCompletionCallbacks.remove(key).orEmpty()
        }
    }

    /**
     * Removing the list makes delivery one-shot per key, so a second call finds nothing. A running
     * foreground state changes to background only when someone was actually waiting for live.
     */
    internal fun dispatchLiveReadyCallbacks(key: String) {
        synchronized(this) {
            val callbacks = preloadLiveReadyCallbacks.remove(key).orEmpty()
            if (callbacks.isNotEmpty() && currentState.running && !currentState.background) {
                notifyState(
                    currentState.copy(
                        message = "Canais prontos; completando filmes e series",
                        background = true
                    )
                )
            }
            callbacks.forEach { callback ->
                mainHandler.post {
                    runCatching { callback() }
                }
            }
        }
    }

    /**
     * Three outcomes: already loaded, in which case onReady is posted to the main thread; a load
     * already in flight, in which case onReady only joins its list; or first caller, who starts
     * loadAllAsync. After a load, the callbacks run directly in the load completion, not through
     * mainHandler, and their exceptions are swallowed.
     */
    internal fun prepareCache(context: Context, login: LoginData, onReady: () -> Unit) {
        val cacheKey = login.cacheKey
        var alreadyPrepared = false
        val shouldLoad = synchronized(this) {
            if (preparedCacheKeys.contains(cacheKey)) {
                alreadyPrepared = true
                false
            } else {
                val callbacks = cachePrepareCallbacks.getOrPut(cacheKey) { mutableListOf() }
                callbacks.add(onReady)
                // Only the caller whose callback made the list size 1 starts the disk load.
                callbacks.size == 1
            }
        }
        if (alreadyPrepared) {
            mainHandler.post(onReady)
            return
        }
        if (!shouldLoad) return

        ContentDiskCache.loadAllAsync(
            context,
            cacheKey,
            movieCacheKey(login),
            seriesCacheKey(login)
        ) {
            // The key is marked prepared in the same lock that takes the list, so a caller
            // arriving later gets the already-prepared path.
            val callbacks = synchronized(this) {
                preparedCacheKeys.add(cacheKey)
                cachePrepareCallbacks.remove(cacheKey).orEmpty()
            }
            callbacks.forEach { callback ->
                runCatching { callback() }
            }
        }
    }

    /**
     * Deduplicates like prepareCache. Waiting callbacks are keyed by cacheKey and job token, so
     * runs of different generations never share a load. The first caller loads the live kids disk
     * cache, and WarmAudienceCachesAction continues from there.
     */
    private fun warmAudienceCaches(context: Context, login: LoginData, onReady: () -> Unit) {
        if (!isLatestPreload(login)) return
        val cacheKey = login.cacheKey
        val preparationKey = "$cacheKey|job:${login.jobToken}"
        var alreadyPrepared = false
        val shouldLoad = synchronized(this) {
            if (preparedAudienceCacheKeys.contains(cacheKey)) {
                alreadyPrepared = true
                false
            } else {
                val callbacks = audienceCachePrepareCallbacks.getOrPut(preparationKey) { mutableListOf() }
                callbacks.add(onReady)
                callbacks.size == 1
            }
        }
        if (alreadyPrepared) {
            mainHandler.post(onReady)
            return
        }
        if (!shouldLoad) return

        ContentDiskCache.loadLiveAsync(
            context,
            "$cacheKey|live_kids_v3_strict",
            WarmAudienceCachesAction(context, cacheKey, login, preparationKey)
        )
    }

    /**
     * Rebuilds only the kids and hot pairs that are missing for sections whose full catalog is in
     * memory, then marks the cacheKey prepared. Example: both live pairs present, movies kids
     * missing with movies loaded, series not in memory. missingCount is 1, so one build runs, and
     * its onDone brings the counter to 0.
     */
    internal fun rebuildMissingAudienceCaches(
        context: Context,
        login: LoginData,
        preparationKey: String,
        cacheKey: String
    ) {
        if (!isLatestPreload(login)) {
            cancelAudienceCachePreparation(preparationKey)
            return
        }
        val liveAllKey = login.cacheKey
        val movieAllKey = movieCacheKey(login)
        val seriesAllKey = seriesCacheKey(login)
        // A section counts as missing when either of its two subsets is absent.
        val liveAudienceMissing = !(LivePreloadStore.cache.containsKey("$liveAllKey|live_kids_v3_strict") &&
            LivePreloadStore.cache.containsKey("$liveAllKey|live_hot_v3_strict"))
        val movieAudienceMissing = !(MoviePreloadStore.cache.containsKey("$movieAllKey|kids_v3_strict") &&
            MoviePreloadStore.cache.containsKey("$movieAllKey|hot_v3_strict"))
        val seriesAudienceMissing = !(SeriesPreloadStore.cache.containsKey("$seriesAllKey|kids_v3_strict") &&
            SeriesPreloadStore.cache.containsKey("$seriesAllKey|hot_v3_strict"))
        val liveAll = LivePreloadStore.cache[liveAllKey]
        val movieAll = MoviePreloadStore.cache[movieAllKey]
        val seriesAll = SeriesPreloadStore.cache[seriesAllKey]
        // Sections whose full catalog is not in memory are not counted, even when their subsets
        // are missing.
        val missingCount = listOf(
            liveAudienceMissing && liveAll != null,
            movieAudienceMissing && movieAll != null,
            seriesAudienceMissing && seriesAll != null
        ).count { it }
        if (missingCount == 0) {
            finishAudienceCachePreparation(preparationKey, cacheKey)
            return
        }

        // The builders post onDone to the main thread, so every decrement runs there. The last one
        // decides between finish and cancel by the generation at that moment.
        val remaining = AtomicInteger(missingCount)
        val cacheRebuilt: () -> Unit = {
            if (remaining.decrementAndGet() == 0) {
                if (isLatestPreload(login)) {
                    finishAudienceCachePreparation(preparationKey, cacheKey)
                } else {
                    cancelAudienceCachePreparation(preparationKey)
                }
            }
        }
        if (liveAudienceMissing && liveAll != null) {
            buildAudienceLiveCachesAsync(context, login, liveAll.categories, liveAll.allChannels, cacheRebuilt)
        }
        if (movieAudienceMissing && movieAll != null) {
            buildAudienceMovieCachesAsync(context, login, movieAll.categories, movieAll.movies, cacheRebuilt)
        }
        if (seriesAudienceMissing && seriesAll != null) {
            buildAudienceSeriesCachesAsync(context, login, seriesAll.categories, seriesAll.series, cacheRebuilt)
        }
    }

    /**
     * Marks the cacheKey, then runs the waiting callbacks in the calling thread and swallows their
     * exceptions.
     */
    private fun finishAudienceCachePreparation(preparationKey: String, cacheKey: String) {
        val callbacks = synchronized(this) {
            preparedAudienceCacheKeys.add(cacheKey)
            audienceCachePrepareCallbacks.remove(preparationKey).orEmpty()
        }
        callbacks.forEach { callback ->
            runCatching { callback() }
        }
    }

    /**
     * Drops the waiting callbacks without calling them, and leaves the cacheKey unprepared.
     */
    private fun cancelAudienceCachePreparation(preparationKey: String) {
        synchronized(this) {
            audienceCachePrepareCallbacks.remove(preparationKey)
        }
    }

    /**
     * Saves the DNS that worked. getLoginData puts it first next time, which also changes baseUrl
     * and so the cacheKey built from it.
     */
    internal fun saveActiveDns(context: Context, login: LoginData) {
        if (!isLatestPreload(login)) return
        context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
            .edit()
            .putString("${login.server}_url", login.baseUrl)
            .apply()
    }

    /**
     * Three paths: skip when live is in memory and refresh is off, index the verified lists
     * directly, or download the categories through LiveCallback.
     */
    private fun preloadLive(
        context: Context,
        api: XtreamApi,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        prefetchedCategories: List<Category>? = null,
        prefetchedChannels: List<LiveChannel>? = null,
        onDone: (Boolean) -> Unit
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        val cacheKey = login.cacheKey
        if (!refreshExisting && LivePreloadStore.cache.containsKey(cacheKey)) {
            notifyProgressIfVisible(showProgress, 35, "Canais sincronizados")
            // A skipped section still releases the live-ready waiters.
            dispatchLiveReadyCallbacks(login.requestKey)
            onDone(true)
            return
        }
        if (prefetchedCategories != null && prefetchedChannels != null) {
            processLiveCatalog(context, login, prefetchedCategories, prefetchedChannels, showProgress, onDone)
            return
        }
        notifyProgressIfVisible(showProgress, 8, "Carregando categorias de canais")
        api.getLiveCategories(login.username, login.password).enqueue(LiveCallback(login, showProgress, onDone, api, context))
    }

    /**
     * On the catalog executor: keeps channels whose category is null or known, dedupes by liveKey,
     * sorts, drops adult names, then stores in memory and on disk. It releases live-ready waiters
     * and builds the kids and hot subsets. Any throwable still releases the waiters and reports
     * failure on the main thread.
     */
    internal fun processLiveCatalog(
        context: Context,
        login: LoginData,
        categories: List<Category>,
        sourceChannels: List<LiveChannel>,
        showProgress: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        val cacheKey = login.cacheKey
        val startedAt = SystemClock.elapsedRealtime()
        catalogProcessExecutor.execute {
            try {
                if (!isLatestPreload(login)) {
                    discardObsoletePreload(login)
                    return@execute
                }
                val categoryIds = categories.map { it.category_id }.toSet()
                // Insertion order keeps the first occurrence of each key. Example: two entries
                // with stream_id 42 leave only the first.
                val uniqueChannels = LinkedHashMap<String, LiveChannel>(sourceChannels.size)
                sourceChannels.forEachIndexed { index, channel ->
                    if (channel.category_id == null || categoryIds.contains(channel.category_id)) {
                        uniqueChannels.putIfAbsent(liveKey(channel), channel)
                    }
                    // Example: 500 of 1000 channels gives 19 + 9*500/1000 = 23%.
                    notifyBatchProgress(showProgress, index + 1, sourceChannels.size, 19, 28, "Indexando canais")
                }
                val sortedChannels = uniqueChannels.values.sortedWith(LiveChannelNameComparator())
                notifyProgressIfVisible(showProgress, 29, "Organizando canais")
                // Adult-named channels leave the main list only. The audience build below receives
                // sortedChannels, so the hot subset can still include them.
                val visibleChannels = sortedChannels.filter { !isAdultText(it.name ?: "") }
                val live = LivePreloadStore.CachedLive(categories, visibleChannels)
                live.prepareIndexes()
                // Checked again after the heavy work, so a superseded run does not overwrite the
                // cache of a newer one.
                if (!isLatestPreload(login)) {
                    discardObsoletePreload(login)
                    return@execute
                }
                LivePreloadStore.cache[cacheKey] = live
                ContentDiskCache.saveLive(context, cacheKey, live)
                Log.i(TAG, "Live catalog indexed in ${SystemClock.elapsedRealtime() - startedAt}")
                dispatchLiveReadyCallbacks(login.requestKey)
                // reuseStoredIndex false makes every channel be classified again instead of
                // restored from the stored audience index.
                buildAudienceLiveCachesAsync(
                    context,
                    login,
                    categories,
                    sortedChannels,
                    LiveSyncCompletion(login, showProgress, onDone),
                    reuseStoredIndex = false,
                    showProgress = showProgress
                )
            } catch (e: Throwable) {
                Log.e(TAG, "Live catalog indexing failed", e)
                mainHandler.post {
                    dispatchLiveReadyCallbacks(login.requestKey)
                    onDone(false)
                }
            }
        }
    }

    /**
     * Movies cover progress 36 to 70. The category download goes to MoviesCallback with the movie
     * cache key.
     */
    private fun preloadMovies(
        context: Context,
        api: XtreamApi,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        val cacheKey = movieCacheKey(login)
        if (!refreshExisting && MoviePreloadStore.cache.containsKey(cacheKey)) {
            notifyProgressIfVisible(showProgress, 70, "Filmes sincronizados")
            onDone(true)
            return
        }
        notifyProgressIfVisible(showProgress, 36, "Carregando categorias de filmes")
        api.getVodCategories(login.username, login.password)
            .enqueue(MoviesCallback(login, showProgress, onDone, api, cacheKey, context))
    }

    /**
     * Series cover progress 71 to 99. The category download goes to SeriesPreloadCallback with the
     * series cache key.
     */
    private fun preloadSeries(
        context: Context,
        api: XtreamApi,
        login: LoginData,
        showProgress: Boolean,
        refreshExisting: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        if (!isLatestPreload(login)) {
            discardObsoletePreload(login)
            return
        }
        val cacheKey = seriesCacheKey(login)
        if (!refreshExisting && SeriesPreloadStore.cache.containsKey(cacheKey)) {
            notifyProgressIfVisible(showProgress, 99, "Series sincronizadas")
            onDone(true)
            return
        }
        notifyProgressIfVisible(showProgress, 71, "Carregando categorias de series")
        api.getSeriesCategories(login.username, login.password)
            .enqueue(SeriesPreloadCallback(login, showProgress, onDone, api, cacheKey, context))
    }

    /**
     * Splits live channels into kids and hot lists on the audience executor, from the stored index
     * when allowed, or by classifying each one. onDone is posted in every case, stale or failed
     * included, so the countdown in rebuildMissingAudienceCaches always ends.
     */
    private fun buildAudienceLiveCachesAsync(
        context: Context,
        login: LoginData,
        categories: List<Category>,
        channels: List<LiveChannel>,
        onDone: () -> Unit,
        reuseStoredIndex: Boolean = true,
        showProgress: Boolean = false
    ) {
        audienceCacheExecutor.execute {
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
                mainHandler.post(onDone)
                return@execute
            }
            // Errors inside are swallowed, and onDone is still posted below.
            runCatching {
                val categoryNames = categories.associate { it.category_id to it.category_name }
                // Channels without stream_id become -1, keeping the list aligned with the
                // channels, which the stored index is loaded or saved against.
                val streamIds = channels.map { it.stream_id ?: -1 }
                val membership = if (reuseStoredIndex) {
                    AudienceIndexStore.load(context, login.cacheKey, AudienceIndexStore.Kind.LIVE, streamIds)
                } else {
                    null
                }
                val kids = ArrayList<LiveChannel>()
                val hot = ArrayList<LiveChannel>()
                channels.forEachIndexed { index, channel ->
                    if (membership != null) {
                        if (channel.stream_id?.let { membership.kidsIds.contains(it) } == true) {
                            kids.add(channel)
                        }
                        if (channel.stream_id?.let { membership.hotIds.contains(it) } == true) {
                            hot.add(channel)
                        }
                    } else {
                        val name = channel.name ?: ""
                        val category = categoryNames[channel.category_id] ?: ""
                        val normalized = ContentAudienceFilter.normalize("$name $category")
                        val kidsContent = ContentAudienceFilter.isKidsContent(
                            name,
                            category,
                            includeTerms = KIDS_LIVE_TERMS,
                            allowChannelBrands = false
                        )
                        val hasKidsTerm = KIDS_LIVE_TERMS.any { normalized.contains(it) } ||
                            ContentAudienceFilter.isAnime(normalized)
                        // A live channel is kids only when both tests pass: isKidsContent without
                        // channel brands, and a kids term or anime match in the name and category
                        // text.
                        if (kidsContent && hasKidsTerm) {
                            kids.add(channel)
                        }
                        if (ContentAudienceFilter.isHotContent(name, category)) {
                            hot.add(channel)
                        }
                    }
                    notifyBatchProgress(showProgress, index + 1, channels.size, 30, 33, "Preparando canais Kids e Hot")
                }
                if (membership != null) {
                    Log.i(TAG, "Live audience index restored")
                } else {
                    AudienceIndexStore.save(
                        context,
                        login.cacheKey,
                        AudienceIndexStore.Kind.LIVE,
                        streamIds,
                        kids.mapNotNull { it.stream_id },
                        hot.mapNotNull { it.stream_id }
                    )
                }
                notifyProgressIfVisible(showProgress, 34, "Finalizando canais")
                // Stored only for the latest generation. The index saved above stays either way.
                if (isLatestPreload(login)) {
                    // The kids list keeps every category that has a kids channel. The hot list
                    // also requires LiveAdultCategoryFilter to accept the category.
                    storeAudienceLiveCache(context, "${login.cacheKey}|live_kids_v3_strict", categories, kids) { true }
                    storeAudienceLiveCache(context, "${login.cacheKey}|live_hot_v3_strict", categories, hot, LiveAdultCategoryFilter)
                }
            }
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
            }
            mainHandler.post(onDone)
        }
    }

    /**
     * Shows only the categories that some channel in the list uses and that the predicate accepts.
     * Channels without category_id add none. The result goes to memory and disk.
     */
    private fun storeAudienceLiveCache(
        context: Context,
        key: String,
        categories: List<Category>,
        channels: List<LiveChannel>,
        categoryPredicate: (Category) -> Boolean
    ) {
        val usedCategoryIds: Set<String?> = channels.asSequence().mapNotNull { it.category_id }.toSet()
        val visibleCategories = categories.filter {
            usedCategoryIds.contains(it.category_id) && categoryPredicate(it)
        }
        val live = LivePreloadStore.CachedLive(visibleCategories, channels)
        live.prepareIndexes()
        LivePreloadStore.cache[key] = live
        ContentDiskCache.saveLive(context, key, live)
    }

    /**
     * Movie version of the live split, keyed by stream_id, with progress 63 to 69. Kids uses
     * isKidsContent with the rating. Hot takes movies in an adult category, or movies whose name
     * alone passes isHotContent. Catalog listeners hear of both keys.
     */
    internal fun buildAudienceMovieCachesAsync(
        context: Context,
        login: LoginData,
        categories: List<Category>,
        movies: List<MovieItem>,
        onDone: () -> Unit,
        reuseStoredIndex: Boolean = true,
        showProgress: Boolean = false
    ) {
        audienceCacheExecutor.execute {
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
                mainHandler.post(onDone)
                return@execute
            }
            runCatching {
                val categoryNames = categories.associate { it.category_id to it.category_name }
                val streamIds = movies.map { it.stream_id ?: -1 }
                val membership = if (reuseStoredIndex) {
                    AudienceIndexStore.load(context, movieCacheKey(login), AudienceIndexStore.Kind.MOVIES, streamIds)
                } else {
                    null
                }
                // Needed only when classifying. A restored index makes the category scan
                // unnecessary.
                val adultCategoryIds: Set<String?> = if (membership == null) {
                    categories.asSequence()
                        .filter(MovieAdultCategoryFilter)
                        .map(MovieAdultCategoryId)
                        .toHashSet()
                } else {
                    emptySet()
                }
                val kids = ArrayList<MovieItem>()
                val hot = ArrayList<MovieItem>()
                movies.forEachIndexed { index, item ->
                    if (membership != null) {
                        if (item.stream_id?.let { membership.kidsIds.contains(it) } == true) {
                            kids.add(item)
                        }
                        if (item.stream_id?.let { membership.hotIds.contains(it) } == true) {
                            hot.add(item)
                        }
                    } else {
                        val name = item.name ?: ""
                        val category = categoryNames[item.category_id] ?: ""
                        if (ContentAudienceFilter.isKidsContent(name, category, item.rating)) {
                            kids.add(item)
                        }
                        // Example: a movie in a category that MovieAdultCategoryFilter accepts is
                        // hot whatever its name. Elsewhere, only the name is tested, with an empty
                        // category.
                        if (item.category_id in adultCategoryIds || ContentAudienceFilter.isHotContent(name, "")) {
                            hot.add(item)
                        }
                    }
                    notifyBatchProgress(showProgress, index + 1, movies.size, 63, 68, "Preparando filmes Kids e Hot")
                }
                if (membership != null) {
                    Log.i(TAG, "Movie audience index restored")
                } else {
                    AudienceIndexStore.save(
                        context,
                        movieCacheKey(login),
                        AudienceIndexStore.Kind.MOVIES,
                        streamIds,
                        kids.mapNotNull { it.stream_id },
                        hot.mapNotNull { it.stream_id }
                    )
                }
                notifyProgressIfVisible(showProgress, 69, "Finalizando filmes")
                if (isLatestPreload(login)) {
                    storeAudienceMovieCache(context, movieCacheKey(login) + "|kids_v3_strict", categories, kids, false)
                    storeAudienceMovieCache(context, movieCacheKey(login) + "|hot_v3_strict", categories, hot, true)
                    notifyMovieCatalogUpdated(movieCacheKey(login) + "|kids_v3_strict")
                    notifyMovieCatalogUpdated(movieCacheKey(login) + "|hot_v3_strict")
                }
            }
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
            }
            mainHandler.post(onDone)
        }
    }

    /**
     * Kept in memory only, unlike live subsets. The hot variant also requires
     * isPotentialAdultCategory on each category name.
     */
    private fun storeAudienceMovieCache(
        context: Context,
        key: String,
        categories: List<Category>,
        movies: List<MovieItem>,
        requireAdultCategory: Boolean
    ) {
        val usedCategoryIds: Set<String?> = movies.asSequence().mapNotNull { it.category_id }.toSet()
        val visibleCategories = categories.filter {
            usedCategoryIds.contains(it.category_id) &&
                (!requireAdultCategory || ContentAudienceFilter.isPotentialAdultCategory(it.category_name))
        }
        val cached = MoviePreloadStore.CachedMovies(visibleCategories, movies)
        cached.prepareIndexes()
        MoviePreloadStore.cache[key] = cached
    }

    /**
     * Series version, keyed by series_id, with progress 93 to 98. It sends no catalog listener
     * notification.
     */
    internal fun buildAudienceSeriesCachesAsync(
        context: Context,
        login: LoginData,
        categories: List<Category>,
        series: List<SeriesItem>,
        onDone: () -> Unit,
        reuseStoredIndex: Boolean = true,
        showProgress: Boolean = false
    ) {
        audienceCacheExecutor.execute {
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
                mainHandler.post(onDone)
                return@execute
            }
            runCatching {
                val categoryNames = categories.associate { it.category_id to it.category_name }
                val seriesIds = series.map { it.series_id ?: -1 }
                val membership = if (reuseStoredIndex) {
                    AudienceIndexStore.load(context, seriesCacheKey(login), AudienceIndexStore.Kind.SERIES, seriesIds)
                } else {
                    null
                }
                val adultCategoryIds: Set<String?> = if (membership == null) {
                    categories.asSequence()
                        .filter(SeriesAdultCategoryFilter)
                        .map(SeriesAdultCategoryId)
                        .toHashSet()
                } else {
                    emptySet()
                }
                val kids = ArrayList<SeriesItem>()
                val hot = ArrayList<SeriesItem>()
                series.forEachIndexed { index, item ->
                    if (membership != null) {
                        if (item.series_id?.let { membership.kidsIds.contains(it) } == true) {
                            kids.add(item)
                        }
                        if (item.series_id?.let { membership.hotIds.contains(it) } == true) {
                            hot.add(item)
                        }
                    } else {
                        val name = item.name ?: ""
                        val category = categoryNames[item.category_id] ?: ""
                        if (ContentAudienceFilter.isKidsContent(name, category, item.rating)) {
                            kids.add(item)
                        }
                        if (item.category_id in adultCategoryIds || ContentAudienceFilter.isHotContent(name, "")) {
                            hot.add(item)
                        }
                    }
                    notifyBatchProgress(showProgress, index + 1, series.size, 93, 97, "Preparando series Kids e Hot")
                }
                if (membership != null) {
                    Log.i(TAG, "Series audience index restored")
                } else {
                    AudienceIndexStore.save(
                        context,
                        seriesCacheKey(login),
                        AudienceIndexStore.Kind.SERIES,
                        seriesIds,
                        kids.mapNotNull { it.series_id },
                        hot.mapNotNull { it.series_id }
                    )
                }
                notifyProgressIfVisible(showProgress, 98, "Finalizando series")
                if (isLatestPreload(login)) {
                    storeAudienceSeriesCache(context, seriesCacheKey(login) + "|kids_v3_strict", categories, kids, false)
                    storeAudienceSeriesCache(context, seriesCacheKey(login) + "|hot_v3_strict", categories, hot, true)
                }
            }
            if (!isLatestPreload(login)) {
                discardObsoletePreload(login)
            }
            mainHandler.post(onDone)
        }
    }

    /**
     * Same category rule as the movie variant. The result stays in memory only.
     */
    private fun storeAudienceSeriesCache(
        context: Context,
        key: String,
        categories: List<Category>,
        series: List<SeriesItem>,
        requireAdultCategory: Boolean
    ) {
        val usedCategoryIds: Set<String?> = series.asSequence().mapNotNull { it.category_id }.toSet()
        val visibleCategories = categories.filter {
            usedCategoryIds.contains(it.category_id) &&
                (!requireAdultCategory || ContentAudienceFilter.isPotentialAdultCategory(it.category_name))
        }
        val cached = SeriesPreloadStore.CachedSeries(visibleCategories, series)
        cached.prepareIndexes()
        SeriesPreloadStore.cache[key] = cached
    }

    /**
     * Progress only moves forward. Example: from 40 "Recebendo filmes", a call with 38 is dropped,
     * 40 with the same message is dropped, and 40 with a new message is sent. Reaching 100 sets
     * running to false. background is kept.
     */
    @Synchronized
    private fun notifyProgress(progress: Int, message: String) {
        val value = progress.coerceIn(0, 100)
        if (value < currentState.progress) return
        if (value == currentState.progress && message == currentState.message) return
        notifyState(SyncState(value < 100, value, message, currentState.background))
    }

    internal fun notifyProgressIfVisible(showProgress: Boolean, progress: Int, message: String) {
        if (!showProgress) return
        notifyProgress(progress, message)
    }

    /**
     * Maps processed/total onto the range rangeStart..rangeEnd. The product is taken as a Long, so
     * large totals do not overflow. Because notifyProgress drops unchanged values, calling once
     * per item sends only distinct percentages.
     */
    internal fun notifyBatchProgress(
        showProgress: Boolean,
        processed: Int,
        total: Int,
        rangeStart: Int,
        rangeEnd: Int,
        message: String
    ) {
        if (showProgress && total > 0 && rangeEnd > rangeStart) {
            notifyProgressIfVisible(
                showProgress,
                rangeStart + ((rangeEnd - rangeStart).toLong() * processed.coerceIn(0, total) / total).toInt(),
                message
            )
        }
    }

    /**
     * Skips unknown totals and unlisted actions. Example: get_live_streams with 3 of 6 MB read
     * gives 8 + 10*3/6 = 13%.
     */
    private fun notifyTransferProgress(action: String, bytesRead: Long, totalBytes: Long) {
        if (totalBytes <= 0L) return
        val (start, end, message) = when (action.lowercase(Locale.ROOT)) {
            "get_live_categories" -> Triple(6, 7, "Recebendo categorias de canais")
            "get_live_streams" -> Triple(8, 18, "Recebendo canais")
            "get_vod_categories" -> Triple(36, 39, "Recebendo categorias de filmes")
            "get_vod_streams" -> Triple(40, 52, "Recebendo filmes")
            "get_series_categories" -> Triple(71, 73, "Recebendo categorias de series")
            "get_series" -> Triple(74, 84, "Recebendo series")
            else -> return
        }
        val received = bytesRead.coerceIn(0L, totalBytes)
        notifyProgress(start + ((end - start) * received / totalBytes).toInt(), message)
    }

    /**
     * The listeners are copied under their lock, so one may unregister during dispatch. Exceptions
     * from a listener are swallowed.
     */
    internal fun notifyMovieCatalogUpdated(cacheKey: String) {
        mainHandler.post {
            val snapshot = synchronized(catalogListeners) { catalogListeners.toList() }
            snapshot.forEach { listener ->
                runCatching { listener.onMovieCatalogUpdated(cacheKey) }
            }
        }
    }

    private fun hasFullCache(key: String, movieKey: String, seriesKey: String): Boolean {
        return LivePreloadStore.cache.containsKey(key) &&
            MoviePreloadStore.cache.containsKey(movieKey) &&
            SeriesPreloadStore.cache.containsKey(seriesKey)
    }

    /**
     * The kids and hot keys and the movie audience index key are built from this one. Changing the
     * suffix sends all movie lookups to new entries.
     */
    private fun movieCacheKey(login: LoginData): String {
        return login.cacheKey + "|movies_full_stable_v10_clean_cover_cache"
    }

    /**
     * The series kids and hot keys and the series audience index key are built from this one.
     */
    private fun seriesCacheKey(login: LoginData): String {
        return login.cacheKey + "|series_full_stable_v2_server_categories"
    }

    /**
     * Returns a copy with each listed image field resolved against baseUrl. Fields not listed are
     * copied unchanged.
     */
    internal fun normalizeMovieImageUrls(movie: MovieItem, baseUrl: String): MovieItem {
        return movie.copy(
            stream_icon = resolveServerImageUrl(movie.stream_icon, baseUrl),
            movie_image = resolveServerImageUrl(movie.movie_image, baseUrl),
            cover = resolveServerImageUrl(movie.cover, baseUrl),
            cover_big = resolveServerImageUrl(movie.cover_big, baseUrl),
            image = resolveServerImageUrl(movie.image, baseUrl),
            poster = resolveServerImageUrl(movie.poster, baseUrl),
            poster_url = resolveServerImageUrl(movie.poster_url, baseUrl),
            thumbnail = resolveServerImageUrl(movie.thumbnail, baseUrl),
            thumb = resolveServerImageUrl(movie.thumb, baseUrl),
            cover_image = resolveServerImageUrl(movie.cover_image, baseUrl),
            cover_url = resolveServerImageUrl(movie.cover_url, baseUrl),
            logo = resolveServerImageUrl(movie.logo, baseUrl),
            icon = resolveServerImageUrl(movie.icon, baseUrl),
            movie_icon = resolveServerImageUrl(movie.movie_icon, baseUrl),
            backdrop_path = resolveServerImageUrl(movie.backdrop_path, baseUrl)
        )
    }

    /**
     * Same as the movie version, for the series image fields.
     */
    internal fun normalizeSeriesImageUrls(series: SeriesItem, baseUrl: String): SeriesItem {
        return series.copy(
            cover = resolveServerImageUrl(series.cover, baseUrl),
            cover_big = resolveServerImageUrl(series.cover_big, baseUrl),
            movie_image = resolveServerImageUrl(series.movie_image, baseUrl),
            poster_path = resolveServerImageUrl(series.poster_path, baseUrl),
            backdrop_path = resolveServerImageUrl(series.backdrop_path, baseUrl),
            image = resolveServerImageUrl(series.image, baseUrl),
            poster = resolveServerImageUrl(series.poster, baseUrl),
            poster_url = resolveServerImageUrl(series.poster_url, baseUrl),
            thumbnail = resolveServerImageUrl(series.thumbnail, baseUrl),
            thumb = resolveServerImageUrl(series.thumb, baseUrl),
            cover_image = resolveServerImageUrl(series.cover_image, baseUrl),
            cover_url = resolveServerImageUrl(series.cover_url, baseUrl),
            logo = resolveServerImageUrl(series.logo, baseUrl),
            icon = resolveServerImageUrl(series.icon, baseUrl),
            series_icon = resolveServerImageUrl(series.series_icon, baseUrl)
        )
    }

    /**
     * Skipped when both lists are empty. Categories and series are serialized with Gson and sent
     * asynchronously. A failure is dropped, and the response is closed without being read.
     */
    @Throws(JSONException::class)
    internal fun saveSeriesPanelCache(login: LoginData, cached: SeriesPreloadStore.CachedSeries) {
        if (cached.series.isEmpty() && cached.categories.isEmpty()) return
        val payload = JSONObject()
        payload.put("server", login.server)
        payload.put("type", "series")
        payload.put("categories", JSONArray(Gson().toJson(cached.categories)))
        payload.put("series", JSONArray(Gson().toJson(cached.series)))
        val request = Request.Builder()
            .url("https://panel.example/panel?action=save_content_cache")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) = Unit

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.close()
            }
        })
    }

    // Turns relative or protocol-relative image paths into absolute URLs on the server.
    private fun resolveServerImageUrl(rawUrl: String?, baseUrl: String): String? {
        // Escaped slashes are unescaped first, so a value like "\/img\/a.jpg" becomes
        // "/img/a.jpg".
        val value = (rawUrl ?: "").replace("\\/", "/").trim(*charArrayOf()).trim()
        if (value.isNotBlank() && !value.equals("null", ignoreCase = true) && !value.equals("", ignoreCase = true)) {
            if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) {
                val base = baseUrl.trim().trimEnd(*charArrayOf())
                // Without a base, the cleaned relative value is returned as it is.
                if (base.isBlank()) return value
                // A protocol-relative value takes the scheme of the base, https or otherwise http.
                if (value.startsWith("//")) {
                    return (if (base.startsWith("https://", ignoreCase = true)) "https:" else "http:") + value
                }
                // A leading slash is joined directly, and any other relative path gets a slash.
                // Example: "img/a.jpg" becomes base + "/img/a.jpg".
                return if (value.startsWith("/")) base + value else "$base/$value"
            }
            return value
        }
        // Blank input, or the text null in any case, comes back as the original rawUrl, not
        // cleaned.
        return rawUrl
    }

    /**
     * A missing timestamp reads as 0, so a key never synced is stale. Example: synced 10 minutes
     * ago is fresh, 16 minutes ago is stale. The test uses wall-clock time.
     */
    private fun isCacheFresh(context: Context, key: String): Boolean {
        val lastSync = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).getLong("last_$key", 0L)
        return System.currentTimeMillis() - lastSync < CACHE_TTL_MS
    }

    private fun markCacheSynced(context: Context, key: String) {
        context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong("last_$key", System.currentTimeMillis())
            .apply()
    }

    internal fun syncPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
    }

    // Tags the login with a new generation so that work from older preloads can be recognised.
    @Synchronized
    private fun beginLatestPreload(login: LoginData): LoginData {
        // copy keeps syncKey and recomputes requestKey with the new token, so each generation has
        // its own callback slot.
        return login.copy(jobToken = preloadGenerations.begin())
    }

    internal fun isLatestPreload(login: LoginData): Boolean {
        return preloadGenerations.isCurrent(login.jobToken)
    }

    /**
     * Completion callbacks receive the interruption label, posted without runCatching. Live-ready
     * callbacks are dropped without being called.
     */
    @Synchronized
    internal fun discardObsoletePreload(login: LoginData) {
        loadingKeys.remove(login.requestKey)
        val callbacks = preloadCompletionCallbacks.remove(login.requestKey).orEmpty()
        callbacks.forEach { callback ->
            mainHandler.post {
                callback(listOf("sincronização interrompida"))
            }
        }
        preloadLiveReadyCallbacks.remove(login.requestKey)
    }

    /**
     * Keyed by syncKey in SYNC_PREFS. finishPreload removes it after a sync in which every section
     * succeeded.
     */
    internal fun pendingSyncKey(key: String): String {
        return "pending_$key"
    }

    /**
     * Keyed by cacheKey. It holds the app version of the last full sync.
     */
    private fun versionSyncKey(key: String): String {
        return "version_$key"
    }

    /**
     * currentState changes at once. Delivery is posted, and the listener set is copied when the
     * post runs. Equal states are sent again.
     */
    @Synchronized
    private fun notifyState(state: SyncState) {
        currentState = state
        mainHandler.post {
            listeners.toList().forEach { listener ->
                listener.onSyncStateChanged(state)
            }
        }
    }

    /**
     * The saved DNS comes first, then the registry URLs, all normalized, with blanks and
     * duplicates dropped. Example: saved U and registry [U, V] give [U, V] with baseUrl U. Returns
     * null when username, password or every URL is blank. The jobToken is 0.
     */
    internal fun getLoginData(context: Context): LoginData? {
        val prefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val username = prefs.getString("${server}_user", "") ?: ""
        val password = prefs.getString("${server}_pass", "") ?: ""
        val savedUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", "") ?: "")
        val urls = buildList {
            if (savedUrl.isNotBlank()) add(savedUrl)
            addAll(ServerRegistry.getServerUrls(context, server))
        }
            .map { PanelConfigManager.normalizeUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
        val baseUrl = urls.firstOrNull() ?: ""
        return if (username.isNotBlank() && password.isNotBlank() && baseUrl.isNotBlank()) {
            LoginData(server, baseUrl, urls, username, password)
        } else {
            null
        }
    }

    /**
     * Example: two channels without stream_id, named "Canal A " and "canal a", share the key
     * "name:canal a" and are deduped together.
     */
    private fun liveKey(channel: LiveChannel): String {
        val streamId = channel.stream_id
        if (streamId != null) return "$streamId"
        return "name:" + (channel.name ?: "").lowercase(Locale.ROOT).trim()
    }

    /**
     * Same rule for movies: the stream_id, or the lowercased and trimmed name.
     */
    internal fun movieKey(movie: MovieItem): String {
        val streamId = movie.stream_id
        if (streamId != null) return "$streamId"
        return "name:" + (movie.name ?: "").lowercase(Locale.ROOT).trim()
    }

    /**
     * Same rule for series, keyed by series_id.
     */
    internal fun seriesKey(series: SeriesItem): String {
        val seriesId = series.series_id
        if (seriesId != null) return "$seriesId"
        return "name:" + (series.name ?: "").lowercase(Locale.ROOT).trim()
    }

    /**
     * True when any adult term occurs in the normalized text.
     */
    internal fun isAdultText(text: String): Boolean {
        val normalized = normalizeText(text)
        return ADULT_FILTERS.any { normalized.contains(it) }
    }

    private fun normalizeText(text: String): String {
        return text.lowercase(Locale.ROOT)
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
    }

    /**
     * syncKey is computed from server, URL and credentials when the value is built, and data-class
     * copy keeps it.
     */
    internal data class LoginData(
        val server: String,
        val baseUrl: String,
        val baseUrls: List<String>,
        val username: String,
        val password: String,
        val jobToken: Long = 0L,
        val syncKey: String = AccessHandoffPolicy.fingerprint(server, baseUrl, username, password)
    ) {
        /**
         * Contains the generation token, so callbacks and loading state never cross generations.
         */
        val requestKey: String = "$syncKey|$jobToken"
        /**
         * Leaves out the password and the token, so every generation of one account and URL shares
         * the cached catalogs.
         */
        val cacheKey: String = "$server|$baseUrl|$username"
        /**
         * Built from an empty URL, so it stays the same across the DNS addresses of one account.
         */
        val accountCredentialKey: String = AccessHandoffPolicy.fingerprint(server, "", username, password)
    }
}
