package com.garbevan.ultimate

import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.util.Rational
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.EpgListing
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.XtreamApi
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance owns one ExoPlayer at a time. Its catalogue, selection and playback-recovery fields
 * are read and written on the main thread, except the essentials filter, which runs on
 * liveIndexExecutor and hands its result back through runOnUiThread.
 */
class LiveChannelsActivity : GarbevanActivity() {

    /**
     * Timing limits and category ids shared by the catalogue, search and playback-recovery code,
     * plus the process-wide record of which login sessions have already opened a channel.
     */
    companion object {
        /**
         * With ADAPTIVE_REBUFFER_WINDOW_MS, two rebuffers inside one minute in low-latency mode
         * switch the stream to the stable profile.
         */
        private const val ADAPTIVE_REBUFFER_LIMIT = 2
        private const val ADAPTIVE_REBUFFER_WINDOW_MS = 60000L
        private const val ADAPTIVE_STABLE_RESET_MS = 300000L
        private const val ALL_CATEGORY_ID = "all"
        private const val ALL_STREAMS_CATEGORY_ID = "0"
        /**
         * Idle time in the channel list after the last up/down key before the view returns to the
         * playing channel in fullscreen.
         */
        private const val CHANNEL_IDLE_FULLSCREEN_DELAY_MS = 10000L
        private const val ESSENTIALS_CATEGORY_ID = "virtual_essentials"
        private const val FAVORITES_CATEGORY_ID = "virtual_favorites"
        private const val FAVORITE_KEY_PREFIX = "fav:"
        private const val KEY_LAST_CHANNEL_NAME = "last_channel_name"
        private const val KEY_LAST_STREAM_ID = "last_stream_id"
        private const val LIVE_FAVORITES_PREFS = "garbevan_live_favorites_v3"
        /**
         * Count shown for a category whose channels are still being fetched; ordinary counts are
         * zero or more, so -1 can't be mistaken for a real size.
         */
        private const val LOADING_COUNT = -1
        /**
         * Searches of one or two characters show an empty list and a hint instead of matching
         * nearly every channel.
         */
        private const val MIN_SEARCH_CHARACTERS = 3
        /**
         * How long the PiP and cast buttons stay visible after a touch on the mini player.
         */
        private const val PIP_BUTTON_AUTO_HIDE_MS = 4000L
        private const val PLAYBACK_RECOVERY_RESET_MS = 60000L
        /**
         * A stream that stays in BUFFERING this long after it had already played is treated as a
         * connection failure.
         */
        private const val PLAYBACK_STALL_TIMEOUT_MS = 10000L
        /**
         * Delay before the single same-URL retry, so a brief network drop can clear before the
         * reload.
         */
        private const val SAME_STREAM_RETRY_DELAY_MS = 650L
        /**
         * Only one reload of the identical URL is attempted before the format switch;
         * playChannelAt and the stability timer set the counter back to zero.
         */
        private const val SAME_STREAM_RETRY_LIMIT = 1
        /**
         * Debounce for typing in the search box; each keystroke within this window restarts the
         * wait.
         */
        private const val SEARCH_DEBOUNCE_MS = 150L
        // Sessoes (por servidor) em que um canal normal ja foi aberto
        private val openedNormalChannelSessions: MutableSet<String> = LinkedHashSet()
        private val ADULT_FILTERS = listOf(
            "adult", "xxx", "hot", "adulto", "adult", "onlyfans", "only fans", "privacy", "trans", "travesti",
            "hetero", "heteros", "straight", "gay", "gays", "lgbt", "18", "+18", "sexo", "sex", "erotico",
            "erotica", "erotic", "porno", "porn", "pornograf", "explicito", "expl\u00edcito", "playboy", "redtube",
            "brazzers", "brasileirinhas", "onlifans", "xvideos", "xnxx", "sexpriv", "sexyhot", "private",
            "bangbros", "fake taxi", "naughty america"
        )
        private val KIDS_CHANNEL_FILTERS = listOf(
            "kids", "infantil", "crianca", "criancas", "desenho", "desenhos", "animacao", "cartoon", "disney",
            "nick", "nickelodeon", "discovery kids", "cartoonito", "boomerang", "24h", "24 horas", "tom e jerry",
            "mickey", "peppa", "patrulha"
        )
        private val KIDS_STRICT_CATEGORY_FILTERS = listOf(
            "kids", "infantil", "infantis", "crianca", "criancas", "desenho", "desenhos", "cartoon", "cartoonito",
            "disney", "nick", "nickelodeon", "discovery kids", "boomerang", "baby", "junior"
        )
        private val KIDS_STRICT_CHANNEL_FILTERS = KIDS_STRICT_CATEGORY_FILTERS + listOf(
            "tom e jerry", "mickey", "peppa", "patrulha", "bob esponja", "galinha pintadinha", "looney", "ben 10",
            "homem aranha", "pokemon"
        )
        private val ESSENTIAL_NETWORKS = listOf("globo", "sbt", "record", "band")
        private val ESSENTIAL_STATES = listOf(
            " rj", " rio", "rio de janeiro", " sp", " sao paulo", "sao paulo", " s\u00e3o paulo", " mg", " minas",
            "minas gerais", " belo horizonte", "bh ", " es", " espirito santo", " esp\u00edrito santo", " vitoria",
            " vit\u00f3ria"
        )
        private val ESSENTIAL_QUALITIES = listOf(" hd", " sd", "-hd", "-sd", " hd ", " sd ")
        private val ESSENTIAL_EXCLUDED_QUALITIES = listOf(" fhd", " full hd", " 4k", " uhd", " hevc", " h265", " h.265")
        /**
         * Lets a later open on a session of this server count as a first open again: entries that
         * NormalizedPrefixMatcher accepts for the normalized name are removed, so the add in
         * consumeFirstNormalChannelOpen returns true once more. A blank normalized name removes
         * nothing.
         */
        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val normalized = ServerRegistry.normalizeServerName(serverName)
            if (normalized.isBlank()) return
            synchronized(openedNormalChannelSessions) {
                openedNormalChannelSessions.removeAll(NormalizedPrefixMatcher(normalized))
            }
        }
        /**
         * If a channel hasn't reached READY this long after its last failure or open,
         * finalizeCurrentChannelFailure shows the maintenance notice; each new connection issue
         * pushes this deadline back.
         */
        private const val ALTERNATIVE_OFFER_DELAY_MS = 15_000L
        /**
         * Preference file holding one boolean per channel key, stored under "fav:" plus the key.
         */
        private const val FAVORITES_PREFS = "garbevan_live_favorites_v3"
        private const val VIRTUAL_FAVORITES_ID = "virtual_favorites"
    }

    /**
     * Credentials and endpoint for the currently selected server, rebuilt from preferences on
     * every getLoginData call.
     */
    internal data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        /**
         * Identifies a catalogue and a session without the password, e.g. server S, base B and
         * user U give "S|B|U"; liveModeCacheKey appends a suffix for the kids and hot catalogues.
         */
        val cacheKey: String = "$server|$baseUrl|$username"
    }

    /**
     * True while low-latency mode has been pushed to the stable buffering profile after repeated
     * rebuffers; it feeds currentPlaybackProfile, so flipping it makes the next
     * initializeLivePlayer build a new player.
     */
    private var adaptiveStableOverride = false
    /**
     * Incremented for each complete-audience refresh; the callbacks receive the value they started
     * with, and onDestroy increments it as well.
     */
    internal var audienceCategoryLoadGeneration = 0
    /**
     * Set when a stream is (re)started and cleared at the first READY; the stall, offer and
     * failure code act only while it is true.
     */
    private var awaitingChannelReady = false

    private lateinit var playerPanel: LinearLayout
    private lateinit var playerFrame: FrameLayout
    private lateinit var playerViewStub: ViewStub
    private var playerView: PlayerView? = null
    private lateinit var btnLivePip: Button
    private lateinit var btnLiveCast: Button
    private lateinit var btnBackFullscreen: ImageButton
    private lateinit var btnRecord: Button
    private var castManager: GarbevanCastManager? = null
    private var player: ExoPlayer? = null

    internal lateinit var txtTitle: TextView
    private lateinit var txtActiveChannel: TextView
    private lateinit var txtLiveMaintenance: TextView
    private lateinit var txtNow: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtSynopsis: TextView
    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView
    private lateinit var gridChannelCards: GridView
    internal lateinit var editChannelSearch: EditText

    /**
     * Becomes true at READY; buffering events are handled only after it, so the initial load is
     * left to the health check and the offer timer.
     */
    private var currentChannelReachedReady = false
    /**
     * Channel key ("id:…" or "name:…") of the channel loaded in the player, or null when nothing
     * is playing or a DNS switch is about to replay it.
     */
    private var currentPlayingChannelKey: String? = null
    private var dnsFallbackNoticeChannelKey: String? = null
    private var formatFallbackNoticeChannelKey: String? = null
    /**
     * Key of the channel whose failure has already been finalized, so the maintenance notice and
     * failure record happen once per channel until it plays or is reopened.
     */
    private var finalizedPlaybackFailureKey: String? = null
    /**
     * Channel whose DNS attempts and notices are being tracked; the failover state is reset only
     * when playChannelAt gets a different key.
     */
    private var playbackFailoverChannelKey: String? = null
    /**
     * Caches consumeFirstNormalChannelOpen for this activity, so the process-wide set is consulted
     * only once even if auto-play is re-armed in onResume.
     */
    private var firstNormalOpenForSession: Boolean? = null
    /**
     * Bumped for every essentials indexing job and on destroy; a finished job whose number differs
     * from the current value drops its result.
     */
    private var essentialIndexGeneration = 0
    internal var favoritesOnlyMode = false
    private var hasAutoPlayedInitialChannel = false
    internal var hasLoadedDirectAllChannels = false
    internal var hotMode = false
    private var isFullscreen = false
    internal var isLoadingChannels = false
    private var loadErrorDialogShowing = false
    internal var openFavoritesOnStart = false
    /**
     * Number of per-category requests still outstanding in loadChannelsForCounts; reaching zero or
     * below finishes the load.
     */
    private var pendingCategoryLoads = 0
    /**
     * True while a delayed restart or DNS switch is pending; handlePlaybackConnectionIssue returns
     * at once while it is set, so overlapping errors don't start a second recovery.
     */
    private var playbackFallbackInProgress = false
    private var recordingFolderSelectionPending = false
    /**
     * Same-URL reloads used for the current channel, compared against SAME_STREAM_RETRY_LIMIT.
     */
    private var sameStreamRetryCount = 0
    /**
     * First UP at the top of the categories arms it; a second UP then moves focus to the search
     * box. Any other key on the category list disarms it.
     */
    private var searchFromTopArmed = false
    /**
     * Set once the ts/m3u8 switch has been tried, so each channel (and each DNS replay, since
     * playChannelAt clears it) gets one switch.
     */
    private var triedTsFallbackForCurrentChannel = false
    /**
     * Stays true from entering picture-in-picture until the window is restored, so onStop can tell
     * that the PiP window was closed.
     */
    private var wasInPictureInPicture = false

    private val activeChannelHandler = Handler(Looper.getMainLooper())
    private var hideActiveChannelRunnable: Runnable? = null

    private val channelSearchHandler = Handler(Looper.getMainLooper())
    private var channelSearchRunnable: Runnable? = null

    private val channelIdleHandler = Handler(Looper.getMainLooper())
    private var returnFullscreenRunnable: Runnable? = null

    private val epgPreviewHandler = Handler(Looper.getMainLooper())

    private val playbackHealthHandler = Handler(Looper.getMainLooper())
    private var playbackHealthRunnable: Runnable? = null
    private var playbackOfferRunnable: Runnable? = null
    private var playbackRecoveryRunnable: Runnable? = null
    private var playbackStabilityRunnable: Runnable? = null
    private var playbackStallRunnable: Runnable? = null

    /**
     * Kept as one instance so scheduleAutoPlayPreferredChannel can remove a pending post before
     * posting again.
     */
    private val autoPlayPreferredRunnable = Runnable { autoPlayPreferredChannel() }
    /**
     * Hides both overlay buttons together after the PiP button was shown by a touch.
     */
    private val autoHideLivePipRunnable = Runnable {
        btnLivePip.visibility = View.GONE
        btnLiveCast.visibility = View.GONE
    }

    /**
     * Profile id plus user agent of the live player; initializeLivePlayer keeps the player only
     * while this matches, and releaseLivePlayerInstance clears it.
     */
    private var activePlaybackProfileId = ""

    // Catalogo local, cache e busca
    internal var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    internal var categoryCounts: MutableList<Int> = ArrayList()
    /**
     * Channels per server category id, plus the favourites list in favourites-only mode; the
     * virtual "all" and essentials lists aren't stored here.
     */
    internal var categoryChannels: MutableMap<String, List<LiveChannel>> = LinkedHashMap()
    internal var allChannels: List<LiveChannel> = emptyList()
    /**
     * allChannels minus channels whose category is locked by the parental policy; channels with a
     * blank category id are kept. Kids and hot mode use allChannels directly.
     */
    private var normalVisibleChannels: List<LiveChannel> = emptyList()
    internal var currentChannels: List<LiveChannel> = emptyList()
    /**
     * Channel key to the number shown before the channel name; numbers follow allChannels order
     * starting at 1.
     */
    private var channelNumberMap: Map<String, Int> = emptyMap()
    private var categoryNameById: Map<String, String> = emptyMap()
    /**
     * Short fingerprint of the category list; applyCurrentChannelFilter rebuilds categoryNameById
     * only when it changes.
     */
    private var categoryNameSignature = ""

    internal var selectedCategory = 0
    /**
     * Index into currentChannels, or -1 when the list is empty or a search is pending.
     */
    private var selectedChannel = -1
    private var currentStreamUrl = ""
    private var currentStreamExtension = "ts"
    /**
     * Lets onTracksChanged apply the automatic audio choice once per media item; it is cleared
     * after a successful selection.
     */
    private var automaticAudioSelectionPending = true
    /**
     * Normalized base URLs already tried for the current channel; when it reaches the server's DNS
     * count the DNS failover stops.
     */
    private val attemptedPlaybackDns = LinkedHashSet<String>()
    /**
     * Essentials list for normal mode; an empty value means not computed yet, so an empty result
     * is recomputed on each request.
     */
    internal var essentialChannelsCache: List<LiveChannel> = emptyList()

    // Indexacao dos canais em segundo plano, com prioridade minima
    private val liveIndexExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-live-index").apply { priority = Thread.MIN_PRIORITY }
    }

    /**
     * Id of the category being shown: "all", one of the virtual ids or a server category id.
     */
    internal var currentCategoryId = ALL_CATEGORY_ID
    internal var currentSearch = ""
    private var autoOpenFirstSearch = false
    internal var kidsMode = false

    // Modo Kids/Lar
    private var kidsKeywords = emptyList<String>()
    private var hotKeywords = emptyList<String>()

    // Modo abertura direta
    internal var directOpenQuery = ""
    internal var initialCategoryName = ""

    // Cache de EPG por canal
    internal val epgCache = mutableMapOf<Int, List<EpgListing>>()

    private var epgPreviewRunnable: Runnable? = null
    /**
     * Incremented for every preview and every guide request; a token already handed to a
     * ShortEpgCallback stops matching once the user moves to another channel.
     */
    internal var epgRequestToken = 0

    // Controlo da Lista Lateral
    private var categoryAdapter: CategoryAdapter? = null
    private var channelAdapter: ChannelAdapter? = null
    /**
     * Timestamps of recent rebuffers, oldest first, trimmed to the last
     * ADAPTIVE_REBUFFER_WINDOW_MS.
     */
    private val recentRebufferTimes = ArrayDeque<Long>()

    private var playbackRecoveryToast: Toast? = null

    private val recordingHealthHandler = Handler(Looper.getMainLooper())
    /**
     * Polls the recording every 1.5 s. A reported failure updates the button, shows the message
     * and ends polling; when the recording has stopped by itself the button is updated and polling
     * ends too.
     */
    private val recordingHealthRunnable = object : Runnable {
        override fun run() {
            LiveStreamRecording.consumeFailure()?.let { message ->
                updateRecordButtonState()
                Toast.makeText(this@LiveChannelsActivity, message, Toast.LENGTH_LONG).show()
                return
            }
            if (LiveStreamRecording.isRecording()) {
                recordingHealthHandler.postDelayed(this, 1500)
            } else {
                updateRecordButtonState()
            }
        }
    }
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires. The
     * pending flag is read and cleared first, so a cancelled or unrelated result can't start a
     * recording later; a folder that saveTree rejects asks for another choice.
     */
    private val recordingFolderLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val shouldStart = recordingFolderSelectionPending
            recordingFolderSelectionPending = false
            if (uri == null) return@registerForActivityResult
            if (!shouldStart) return@registerForActivityResult
            if (!LiveStreamRecording.saveTree(this, uri)) {
                Toast.makeText(this, "Selecione uma pasta do pendrive ou cartao SD", Toast.LENGTH_LONG).show()
                return@registerForActivityResult
            }
            beginLiveRecording()
        }

    /**
     * Holds the last watched channel (stream id and name) used by auto-play.
     */
    private fun getLivePrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_live", Context.MODE_PRIVATE)
    }

    private fun isTvDevice(): Boolean {
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTvMode = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        return isTvMode || !hasTouchscreen
    }

    /**
     * Reads the launch options (audience mode, keyword lists, favourites, initial search,
     * direct-open query, initial category), binds the views and listeners, then shows the loading
     * placeholder and starts the catalogue load 120 ms later, unless the activity is already
     * finishing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kidsMode = intent.getBooleanExtra("KIDS_MODE", false)
        hotMode = intent.getBooleanExtra("HOT_MODE", false)
        // Keywords are lowercased and stripped of accents here, so later matches compare against
        // text normalized the same way.
        hotKeywords = intent.getStringArrayExtra("HOT_KEYWORDS")
            ?.map { lowercaseWithoutAccents(it) }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        openFavoritesOnStart = intent.getBooleanExtra("OPEN_FAVORITES", false)
        favoritesOnlyMode = openFavoritesOnStart
        autoOpenFirstSearch = intent.getBooleanExtra("garbevan.auto_open_first", false)
        kidsKeywords = intent.getStringArrayExtra("KIDS_KEYWORDS")
            ?.map { lowercaseWithoutAccents(it) }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        currentSearch = intent.getStringExtra("garbevan.initial_search").orEmpty().trim()
        directOpenQuery = intent.getStringExtra("garbevan.direct_open_query").orEmpty().trim()
        initialCategoryName = intent.getStringExtra("garbevan.initial_category").orEmpty().trim()

        setContentView(R.layout.activity_live_channels)
        txtTitle = findViewById(R.id.txtTitle)
        listChannels = findViewById(R.id.listChannels)
        gridChannelCards = findViewById(R.id.gridChannelCards)
        listCategories = findViewById(R.id.listCategories)
        editChannelSearch = findViewById(R.id.editChannelSearch)
        // Pre-fills the search box and puts the cursor at the end; the TextWatcher isn't attached
        // yet, so this doesn't trigger a search.
        if (currentSearch.isNotBlank()) {
            editChannelSearch.setText(currentSearch)
            editChannelSearch.setSelection(editChannelSearch.text.length)
        }
        playerViewStub = findViewById(R.id.playerViewStub)
        playerFrame = findViewById(R.id.playerFrame)
        playerPanel = findViewById(R.id.playerPanel)
        btnBackFullscreen = findViewById(R.id.btnBackFullscreen)
        btnRecord = findViewById(R.id.btnRecord)
        btnLivePip = findViewById(R.id.btnLivePip)
        btnLiveCast = findViewById(R.id.btnLiveCast)
        castManager = GarbevanCastManager(this)
        txtNow = findViewById(R.id.txtNow)
        txtNext = findViewById(R.id.txtNext)
        txtSynopsis = findViewById(R.id.txtSynopsis)
        txtActiveChannel = findViewById(R.id.txtActiveChannel)
        txtLiveMaintenance = findViewById(R.id.txtLiveMaintenance)
        applySpecialLayoutIfNeeded()
        applyRecordButtonTheme()
        ThemeFocusStyler.attachSearch(editChannelSearch)

        // The mini player takes focus so the D-pad can reach it; centre/enter or a click opens the
        // current channel in fullscreen.
        playerFrame.isFocusable = true
        playerFrame.isFocusableInTouchMode = true
        playerFrame.setOnFocusChangeListener { _, hasFocus -> updateMiniPlayerFocus(hasFocus) }
        updateMiniPlayerFocus(false)
        playerFrame.setOnClickListener { openCurrentChannelFullscreen() }
        // A touch lift shows the PiP button briefly; returning false lets the click listener still
        // receive the tap.
        playerFrame.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) showLivePipTemporary()
            false
        }
        playerFrame.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                openCurrentChannelFullscreen()
                true
            } else false
        }
        btnBackFullscreen.setOnClickListener { if (isFullscreen) toggleFullscreen() }
        btnRecord.setOnClickListener { handleRecordClick() }
        updateRecordButtonState()

        // A click selects the category and moves focus to the channels; the selected listener
        // below only moves the highlight while the list is D-pad focused.
        listCategories.setOnItemClickListener { _, _, position, _ -> selectCategory(position, true) }
        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (listCategories.hasFocus() && !listCategories.isInTouchMode) categoryAdapter?.setSelectedPosition(position, listCategories)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listChannels.setOnItemClickListener { _, _, position, _ -> playOrFullscreen(position) }
        listChannels.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteChannel(position)
            true
        }
        // Picture-in-picture needs API 26, so the button stays hidden on older systems; cast
        // starts hidden and is shown by showLivePipTemporary.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) btnLivePip.visibility = View.GONE
        btnLiveCast.visibility = View.GONE
        btnLivePip.setOnClickListener { enterLivePictureInPicture(true) }
        btnLiveCast.setOnClickListener { castCurrentLiveMedia() }
        gridChannelCards.setOnItemClickListener { _, _, position, _ -> playOrFullscreen(position) }
        gridChannelCards.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteChannel(position)
            true
        }
        gridChannelCards.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedChannel = position
                channelAdapter?.setSelectedPosition(position, gridChannelCards)
                previewChannelGuide(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listChannels.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedChannel = position
                channelAdapter?.setSelectedPosition(position, listChannels)
                previewChannelGuide(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // On gaining focus the list jumps back to the active category; on losing it the highlight
        // returns to selectedCategory.
        listCategories.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) restoreSelectedCategoryFocus() else categoryAdapter?.setSelectedPosition(selectedCategory, listCategories) }

        // Every text change updates currentSearch and goes through the debounce in
        // scheduleChannelSearch.
        editChannelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentSearch = s?.toString().orEmpty().trim()
                scheduleChannelSearch()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // The placeholder exists before loadCategories runs, so the adapters and currentChannels
        // are never uninitialized.
        setLoadingState()
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) loadCategories()
        }, 120)
    }

    /**
     * The record button toggles: stop with a confirmation toast if recording, otherwise try to
     * start.
     */
    private fun handleRecordClick() {
        if (LiveStreamRecording.isRecording()) stopLiveRecording(true) else beginLiveRecording()
    }

    /**
     * Recording needs a playing channel, a TS stream and a removable, writable folder. A missing
     * or invalid folder is forgotten and the picker is opened with the pending flag set, so the
     * launcher callback resumes here after a choice. On success, health polling starts 1.5 s
     * later.
     */
    private fun beginLiveRecording() {
        val channelKey = currentPlayingChannelKey
        if (channelKey.isNullOrBlank() || currentStreamUrl.isBlank()) {
            Toast.makeText(this, "Abra um canal antes de iniciar a gravacao", Toast.LENGTH_LONG).show()
            return
        }
        // HLS streams are refused; the user must be on the ts format first.
        if (!currentStreamExtension.equals("ts", ignoreCase = true)) {
            Toast.makeText(
                this,
                "Este canal esta usando HLS. A gravacao segura requer o formato TS",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Looks up the channel by the playing key in the shown list, then in the whole catalogue,
        // and finally falls back to the selected row.
        val channel = currentChannels.firstOrNull { channelKey(it) == channelKey }
            ?: allChannels.firstOrNull { channelKey(it) == channelKey }
            ?: currentChannels.getOrNull(selectedChannel)
        if (channel == null) {
            Toast.makeText(this, "Nao foi possivel identificar o canal atual", Toast.LENGTH_LONG).show()
            return
        }
        val tree = LiveStreamRecording.selectedTree(this)
        if (
            tree == null ||
            !LiveStreamRecording.isRemovableTree(tree) ||
            !LiveStreamRecording.hasWritePermission(this, tree)
        ) {
            LiveStreamRecording.forgetTree(this)
            recordingFolderSelectionPending = true
            Toast.makeText(this, "Selecione uma pasta do pendrive ou cartao SD", Toast.LENGTH_LONG).show()
            openRecordingFolderPicker()
            return
        }
        // The label (number plus name) is passed to the recorder as the recording's name.
        val result = LiveStreamRecording.start(
            this,
            tree,
            activeChannelLabel(channel)
        )
        if (!result.started) {
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
        } else {
            updateRecordButtonState()
            // Removing before posting keeps a single polling loop even if recording is started
            // twice.
            recordingHealthHandler.removeCallbacks(recordingHealthRunnable)
            recordingHealthHandler.postDelayed(recordingHealthRunnable, 1500L)
            Toast.makeText(this, "Gravando no pendrive/SD", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Polling is cancelled first so recordingHealthRunnable can't report on a recording that is
     * being closed. The size is whole MiB by integer division, e.g. 5,500,000 bytes show as 5 MB.
     */
    private fun stopLiveRecording(showConfirmation: Boolean) {
        recordingHealthHandler.removeCallbacks(recordingHealthRunnable)
        val result = LiveStreamRecording.stop()
        updateRecordButtonState()
        if (showConfirmation && result != null) {
            val message = when {
                // The result's message is shown when the file wasn't saved; a generic hint is used
                // when there is none.
                result.saved -> "Gravacao salva no pendrive/SD (${result.bytesWritten / 1048576} MB)"
                !result.message.isNullOrBlank() -> result.message
                else -> "Nao foi possivel concluir a gravacao. Verifique o pendrive ou cartao SD."
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears the pending flag on every path where the picker can't open, so a later folder result
     * doesn't start a recording.
     */
    private fun openRecordingFolderPicker() {
        val launchIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Checks for a handler first; some TV boxes ship without a document-tree picker.
        if (launchIntent.resolveActivity(packageManager) == null) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
            return
        }
        try {
            recordingFolderLauncher.launch(null)
        } catch (_: ActivityNotFoundException) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Nao foi possivel abrir o seletor de pastas", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The isInitialized guard covers calls made before onCreate has bound the button.
     */
    private fun updateRecordButtonState() {
        if (!::btnRecord.isInitialized) return
        val recording = LiveStreamRecording.isRecording()
        btnRecord.text = if (recording) "Parar" else "Gravar"
        btnRecord.contentDescription = if (recording) "Parar gravacao" else "Iniciar gravacao"
    }

    /**
     * Builds or reuses the ExoPlayer for the current playback profile. The HTTP factory gets the
     * profile's timeouts and the stream user agent and is wrapped in RecordingDataSourceFactory;
     * the load control gets the profile's buffer sizes. Callers must set currentStreamExtension
     * and adaptiveStableOverride before calling, because both select the profile.
     */
    private fun initializeLivePlayer() {
        if (isFinishing || isDestroyed) return
        val playbackProfile = currentPlaybackProfile()
        val userAgent = streamUserAgent()
        val profileKey = "${playbackProfile.id}|$userAgent"
        // Buffer sizes and timeouts are fixed when the player is built, so a different profile or
        // user agent replaces the whole player instead of reconfiguring it.
        if (player != null && activePlaybackProfileId == profileKey) return
        if (player != null) releaseLivePlayerInstance()
        val activePlayerView = ensurePlayerView()
        val selector = AudioTrackPolicy.createTrackSelector(this)
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(playbackProfile.connectTimeoutMs)
            .setReadTimeoutMs(playbackProfile.readTimeoutMs)
        // The load error policy uses the profile's minimum retry count before an error reaches
        // onPlayerError.
        val mediaSourceFactory = DefaultMediaSourceFactory(RecordingDataSourceFactory(dataSourceFactory))
            .setLoadErrorHandlingPolicy(
                DefaultLoadErrorHandlingPolicy(playbackProfile.minimumLoadableRetryCount)
            )
        val livePlayer = ExoPlayer.Builder(this)
            .setTrackSelector(selector)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        playbackProfile.minBufferMs,
                        playbackProfile.maxBufferMs,
                        playbackProfile.bufferForPlaybackMs,
                        playbackProfile.bufferForPlaybackAfterRebufferMs
                    )
                    .build()
            )
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { exoPlayer ->
                activePlaybackProfileId = profileKey
                // Network wake mode keeps Wi-Fi awake while streaming with the screen off or in
                // PiP.
                exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK)
                exoPlayer.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Each callback first checks that this instance is still the active
                        // player; releaseLivePlayerInstance nulls the field before stopping, so
                        // events from an old instance are ignored.
                        if (player != exoPlayer) return
                        setLivePlaybackKeepScreenOn(isPlaying)
                    }

                    // The keep-screen-on flag is dropped before the URL of the failing item is
                    // compared with currentStreamUrl.
                    override fun onPlayerError(error: PlaybackException) {
                        if (player != exoPlayer) return
                        setLivePlaybackKeepScreenOn(false)
                        val errorPlaylist = exoPlayer.currentMediaItem
                            ?.localConfiguration
                            ?.uri
                            ?.toString()

                        // Only errors from the currently selected stream (or of unknown origin)
                        // trigger connection recovery.
                        if (errorPlaylist.isNullOrBlank() || errorPlaylist == currentStreamUrl) {
                            handlePlaybackConnectionIssue()
                        }
                    }

                    // The automatic audio choice is retried on each track change until
                    // AudioTrackPolicy reports that it applied one.
                    override fun onTracksChanged(tracks: Tracks) {
                        if (player != exoPlayer) return
                        if (
                            automaticAudioSelectionPending &&
                            AudioTrackPolicy.applyAutomaticSelection(exoPlayer, tracks)
                        ) {
                            automaticAudioSelectionPending = false
                        }
                    }

                    // IDLE and ENDED stop screen-on and the stall check; BUFFERING goes to the
                    // rebuffer logic; READY confirms playback and starts the stability timer.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (player != exoPlayer) return
                        if (
                            playbackState == Player.STATE_IDLE ||
                            playbackState == Player.STATE_ENDED
                        ) {
                            setLivePlaybackKeepScreenOn(false)
                            cancelPlaybackStallCheck()
                        }
                        if (playbackState == Player.STATE_BUFFERING) onLivePlaybackBuffering()
                        // The first READY after an open or restart clears every failure-tracking
                        // state: pending offer, fallback flag, notices, tried DNS list and health
                        // check. It hides the maintenance label, records the success and shows the
                        // channel label again.
                        if (playbackState == Player.STATE_READY && awaitingChannelReady) {
                            currentChannelReachedReady = true
                            cancelPlaybackStallCheck()
                            schedulePlaybackStabilityReset()
                            awaitingChannelReady = false
                            finalizedPlaybackFailureKey = null
                            playbackOfferRunnable?.let(playbackHealthHandler::removeCallbacks)
                            playbackFallbackInProgress = false
                            playbackRecoveryToast?.cancel()
                            attemptedPlaybackDns.clear()
                            playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
                            hideChannelMaintenance()
                            PlaybackFailureTracker.recordSuccess(this@LiveChannelsActivity, "channels")
                            currentPlayingChannel()?.let { currentChannel ->
                                txtActiveChannel.text = activeChannelLabel(currentChannel)
                                showActiveChannelLabel()
                            }
                        } else if (playbackState == Player.STATE_READY) {
                            currentChannelReachedReady = true
                            cancelPlaybackStallCheck()
                            schedulePlaybackStabilityReset()
                        }
                    }
                })
            }

        // The PlayerView must not take D-pad focus; focus and key handling stay on playerFrame.
        activePlayerView.isFocusable = false
        activePlayerView.player = livePlayer
        player = livePlayer
    }

    /**
     * The profile depends on the user's mode, the stream extension and the stable override, so a
     * ts/m3u8 switch or a change of the override can select a different profile.
     */
    private fun currentPlaybackProfile(): LivePlaybackPolicy.Profile {
        return LivePlaybackPolicy.profile(
            LivePlaybackPolicy.selectedMode(this),
            currentStreamExtension,
            adaptiveStableOverride
        )
    }

    /**
     * Only HLS items with a profile target offset get a live configuration; other items carry just
     * the URI.
     */
    private fun liveMediaItem(url: String): MediaItem {
        val profile = currentPlaybackProfile()
        val builder = MediaItem.Builder().setUri(url)
        if (
            LivePlaybackPolicy.isHls(currentStreamExtension) &&
            profile.targetLiveOffsetMs != null
        ) {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(profile.targetLiveOffsetMs)
                    .build()
            )
        }
        return builder.build()
    }

    /**
     * The view is inflated from its ViewStub on first use and cached; findViewById covers a stub
     * that was already inflated.
     */
    private fun ensurePlayerView(): PlayerView {
        playerView?.let { return it }
        val resolved = findViewById<PlayerView?>(R.id.playerView)
            ?: playerViewStub.inflate() as PlayerView
        playerView = resolved
        return resolved
    }

    /**
     * Tries the mode-specific memory cache, then the disk cache loaded asynchronously, then for
     * kids/hot the unfiltered base catalogue, and finally the network. A cache without categories
     * or channels is evicted and skipped. Kids/hot entries under the mode key were saved already
     * filtered, so they are applied as they are.
     */
    private fun loadCategories() {
        val login = loginData ?: run {
            showLiveLoadError("Não foi possível validar o acesso deste servidor.")
            return
        }
        val cacheKey = liveModeCacheKey(login)
        // The memory cache is checked first so an earlier preload can be shown without waiting.
        LivePreloadStore.cache[cacheKey]?.let { cache ->
            if (isUsableLiveCache(cache)) {
                applyPreloadedLive(cache, audienceAlreadyFiltered = kidsMode || hotMode)
                return
            }
            LivePreloadStore.cache.remove(cacheKey)
        }
        // The callback re-reads the memory cache, which loadLiveAsync is expected to fill, and
        // bails out if the activity is closing.
        ContentDiskCache.loadLiveAsync(this, cacheKey) {
            if (isFinishing || isDestroyed) return@loadLiveAsync
            val cache = LivePreloadStore.cache[cacheKey]
            if (cache != null && isUsableLiveCache(cache)) {
                applyPreloadedLive(cache, audienceAlreadyFiltered = kidsMode || hotMode)
            } else if (kidsMode || hotMode) {
                loadBaseLiveCacheOrNetwork(login)
            } else {
                loadCategoriesFromNetwork(login)
            }
        }
    }

    /**
     * For kids/hot mode: reuses the normal catalogue of the same login, filters it for the
     * audience through applyPreloadedLive, and saves the result under the mode key so the next
     * open finds it directly.
     */
    private fun loadBaseLiveCacheOrNetwork(login: LoginData) {
        val cacheKey = login.cacheKey
        LivePreloadStore.cache[cacheKey]?.let { cache ->
            if (isUsableLiveCache(cache)) {
                applyPreloadedLive(cache)
                saveSpecialLiveCache(login)
                return
            }
            LivePreloadStore.cache.remove(cacheKey)
        }
        ContentDiskCache.loadLiveAsync(this, cacheKey) {
            if (isFinishing || isDestroyed) return@loadLiveAsync
            val cache = LivePreloadStore.cache[cacheKey]
            if (cache != null && isUsableLiveCache(cache)) {
                applyPreloadedLive(cache)
                saveSpecialLiveCache(login)
            } else {
                loadCategoriesFromNetwork(login)
            }
        }
    }

    /**
     * A cache without categories or without channels can't fill the screen, so it counts as
     * missing.
     */
    private fun isUsableLiveCache(cache: LivePreloadStore.CachedLive): Boolean {
        return cache.categories.isNotEmpty() && cache.allChannels.isNotEmpty()
    }

    /**
     * Kids and hot catalogues get their own keys, e.g. key K becomes "K|live_kids_v3_strict", so
     * the filtered lists never replace the full catalogue.
     */
    private fun liveModeCacheKey(login: LoginData): String = when {
        kidsMode -> "${login.cacheKey}|live_kids_v3_strict"
        hotMode -> "${login.cacheKey}|live_hot_v3_strict"
        else -> login.cacheKey
    }

    /**
     * Stores the current filtered catalogue only in kids/hot mode, without the virtual categories,
     * which the loaders recreate.
     */
    internal fun saveSpecialLiveCache(login: LoginData) {
        if (!kidsMode && !hotMode) return

        // The virtual ids are excluded because applyPreloadedLive prepends them again when the
        // cache is read.
        val cachedCategories = categories.filter { category ->
            category.category_id !in setOf("all", "virtual_favorites", "virtual_essentials")
        }
        val cacheDataToSave = LivePreloadStore.CachedLive(cachedCategories, allChannels).apply {
            prepareIndexes()
        }
        val cacheKey = liveModeCacheKey(login)
        LivePreloadStore.cache[cacheKey] = cacheDataToSave
        ContentDiskCache.saveLive(this, cacheKey, cacheDataToSave)
    }

    /**
     * Saves the given categories together with allChannels under the mode key in memory and on
     * disk; an empty channel list is never saved.
     */
    internal fun saveCurrentLiveCache(login: LoginData, liveCategories: List<Category>) {
        if (allChannels.isEmpty()) return
        val cacheDataToSave = LivePreloadStore.CachedLive(liveCategories, allChannels).apply {
            prepareIndexes()
        }
        val cacheKey = liveModeCacheKey(login)
        LivePreloadStore.cache[cacheKey] = cacheDataToSave
        ContentDiskCache.saveLive(this, cacheKey, cacheDataToSave)
    }

    /**
     * Fetches the categories, keeps those fit for the mode (only adult ones in hot mode, only kids
     * ones in kids mode, neither adult nor radio otherwise), applies the parental gate, resets the
     * catalogue to a loading state with the three virtual categories first, and then requests
     * every stream with category "0" through DirectAllChannelsCallback.
     */
    private fun loadCategoriesFromNetwork(login: LoginData) {
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrNull()
        if (api == null) {
            handleLiveCatalogFailure(login.server, "Não foi possível conectar ao servidor de canais.")
            return
        }

        setLoadingState()

        api.getLiveCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (isFinishing || isDestroyed) return

                // An error response and an empty body are handled the same way, through the
                // catalogue failure path.
                val serverList = if (response.isSuccessful) response.body() else null
                if (serverList.isNullOrEmpty()) {
                    handleLiveCatalogFailure(login.server, "As categorias de canais estão temporariamente indisponíveis.")
                    return
                }

                val list = serverList.filter { category ->
                    when {
                        hotMode -> ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
                        kidsMode -> isKidsCategoryName(category.category_name)
                        // Categorias adultas aparecem apenas no acesso HOT; rádios ficam de fora.
                        isAdultText(category.category_name) || isRadioCategoryName(category.category_name) -> false
                        else -> true
                    }
                }
                val visibleList = ParentalCategoryPolicy.visibleServerCategories(
                    this@LiveChannelsActivity,
                    ParentalCategoryPolicy.ContentType.LIVE,
                    list
                )

                // Positions 0 to 2 are fixed; the index arithmetic elsewhere (index + 3, drop(3))
                // depends on this order in normal mode.
                categories = listOf(
                    Category("all", "TODOS"),
                    Category("virtual_favorites", "FAVORITOS"),
                    Category("virtual_essentials", "ESSENCIAIS")
                ) + visibleList
                categoryNames = categories.map { it.category_name }
                // Every slot starts at LOADING_COUNT until its channels arrive.
                categoryCounts = MutableList(categories.size) { LOADING_COUNT }
                categoryChannels.clear()
                allChannels = emptyList()
                essentialChannelsCache = emptyList()
                currentChannels = emptyList()
                hasLoadedDirectAllChannels = false
                selectedCategory = 0
                currentCategoryId = "all"

                txtTitle.text = "CARREGANDO CANAIS"
                updateCategoryAdapter()
                updateChannelAdapter()
                isLoadingChannels = true

                // The allowed category id set is built from the gated list, so channels from
                // filtered or locked categories can be dropped from the combined response.
                api.getLiveStreams(login.username, login.password, "0").enqueue(
                    DirectAllChannelsCallback(
                        visibleList,
                        this@LiveChannelsActivity,
                        api,
                        login.username,
                        login.password,
                        visibleList.map(AllowedCategoryIdSelector).toSet()
                    )
                )
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                handleLiveCatalogFailure(login.server, "Não foi possível carregar os canais deste servidor.")
            }
        })
    }

    /**
     * AlternativeServerManager gets the first chance to handle the failure; the retry dialog
     * appears only when it returns false.
     */
    private fun handleLiveCatalogFailure(server: String, detail: String) {
        if (isFinishing || isDestroyed) return
        isLoadingChannels = false
        txtTitle.text = "CANAIS INDISPONÍVEIS"
        // Only when the failure isn't handled elsewhere does the error dialog appear.
        if (!AlternativeServerManager.handleContentFailure(this, server)) {
            showLiveLoadError(detail)
        }
    }

    /**
     * The showing flag prevents a second dialog while one is open; retry resets to the loading
     * state and reloads, back or cancel closes the screen.
     */
    private fun showLiveLoadError(detail: String) {
        if (isFinishing || isDestroyed || loadErrorDialogShowing) return
        isLoadingChannels = false
        txtTitle.text = "CANAIS INDISPONÍVEIS"
        loadErrorDialogShowing = true

        // Dismissal from any path clears the flag, so a later failure can show the dialog again.
        val dialog = GarbevanMessageDialog.show(
            this,
            "Conteúdo temporariamente indisponível",
            detail,
            "TENTAR NOVAMENTE",
            "VOLTAR",
            {
                loadErrorDialogShowing = false
                setLoadingState()
                loadCategories()
            },
            {
                loadErrorDialogShowing = false
                finish()
            }
        )
        // Cancelling the dialog, e.g. with the back key, leaves the screen the same way as VOLTAR.
        dialog.setOnCancelListener {
            loadErrorDialogShowing = false
            finish()
        }
        dialog.setOnDismissListener { loadErrorDialogShowing = false }
    }

    /**
     * Turns a cached catalogue into screen state: filters categories for the mode, builds
     * allChannels, numbers, essentials and per-category lists, fills categoryCounts, then opens a
     * direct-open target or the initial category. When audienceAlreadyFiltered is false in
     * kids/hot mode, channels are filtered, de-duplicated by key and sorted by name here. A
     * kids/hot catalogue triggers a network refresh at the end.
     */
    private fun applyPreloadedLive(cache: LivePreloadStore.CachedLive, audienceAlreadyFiltered: Boolean = false) {
        // The same category rules as the network path are used, so cached and fresh catalogues
        // show the same categories.
        val sourceCategories = cache.categories.filter { category ->
            when {
                hotMode -> ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
                kidsMode -> isKidsCategoryName(category.category_name)
                else -> !isAdultText(category.category_name) && !isRadioCategoryName(category.category_name)
            }
        }
        val gatedSourceCategories = ParentalCategoryPolicy.visibleServerCategories(
            this,
            ParentalCategoryPolicy.ContentType.LIVE,
            sourceCategories
        )
        categories = listOf(
            Category("all", "TODOS"),
            Category("virtual_favorites", "FAVORITOS"),
            Category("virtual_essentials", "ESSENCIAIS")
        ) + gatedSourceCategories
        categoryNames = categories.map { it.category_name }

        // Built from the cache's own category list, not the filtered one, so a channel's category
        // name is found even when its category is hidden.
        val categoryNameById = cache.categories.associate { it.category_id to it.category_name }
        // Radio channels are removed only in normal mode; kids/hot filtering already decides by
        // content.
        val radioCategoryIds = if (!kidsMode && !hotMode) {
            cache.categories
                .filter { category -> isRadioCategoryName(category.category_name) }
                .map { category -> category.category_id }
                .toSet()
        } else {
            emptySet()
        }
        // In normal mode the cached order and duplicates are kept as they are; only radio channels
        // are removed.
        allChannels = if (kidsMode || hotMode) {
            if (audienceAlreadyFiltered) {
                cache.allChannels
            } else {
                cache.allChannels
                    .filter { channel -> shouldKeepChannelForMode(channel, categoryNameById[channel.category_id].orEmpty()) }
                    .distinctBy { channel -> channelKey(channel) }
                    .sortedBy { channel -> normalizedChannelName(channel) }
            }
        } else {
            cache.allChannels.filterNot { channel -> radioCategoryIds.contains(channel.category_id) }
        }
        // Filtering again would be redundant for an already filtered mode cache, so the keyword
        // filters run only on unfiltered input.
        if (!audienceAlreadyFiltered) {
            applyKidsChannelFilterIfNeeded()
            applyHotChannelFilterIfNeeded()
        }
        // In kids/hot mode this replaces categories, counts and categoryChannels; in normal mode
        // it returns at once.
        rebuildSpecialCategoriesIfNeeded(cache.categories)
        refreshNormalVisibleChannels()
        applyFavoritesOnlyIfNeeded()

        // Kids/hot channels are numbered by their position in the filtered list, e.g. the third
        // channel gets 3; normal mode uses the numbers stored with the cache.
        channelNumberMap = if (kidsMode || hotMode) {
            allChannels.mapIndexed { index, channel -> channelKey(channel) to (index + 1) }.toMap()
        } else {
            cache.channelNumbers()
        }
        // Kids/hot mode has no essentials category, so the cache is left empty.
        essentialChannelsCache = if (kidsMode || hotMode) emptyList() else cache.essentialChannels()

        // Normal mode fills categoryChannels only for categories that passed the gate, so locked
        // categories have no entry.
        if (!kidsMode && !hotMode) {
            val grouped = cache.channelsByCategory()
            categoryChannels.clear()
            gatedSourceCategories.forEach { category ->
                categoryChannels[category.category_id] = grouped[category.category_id] ?: emptyList()
            }
        }
        // Counts are rebuilt from scratch because categories may have changed size above.
        categoryCounts = MutableList(categories.size) { 0 }

        // In favourites-only mode slot 0 is FAVORITOS; otherwise slots 0 to 2 get the all,
        // favourite and essential sizes.
        if (favoritesOnlyMode) {
            val favorites = favoriteChannels()
            if (categoryCounts.isNotEmpty()) categoryCounts[0] = favorites.size
            categoryChannels["virtual_favorites"] = favorites
        } else if (categoryCounts.isNotEmpty()) {
            categoryCounts[0] = allChannels.size
            if (categoryCounts.size > 1) categoryCounts[1] = favoriteChannels().size
            if (categoryCounts.size > 2) categoryCounts[2] = essentialChannelsCache.size
        }
        // In kids/hot mode server categories start at position 1; in normal mode at 3. The bounds
        // check skips positions that don't exist, such as in favourites-only mode where only slot
        // 0 exists.
        if (kidsMode || hotMode) {
            categories.drop(1).forEachIndexed { index, category ->
                val position = index + 1
                if (position in categoryCounts.indices) {
                    categoryCounts[position] = categoryChannels[category.category_id].orEmpty().size
                }
            }
        } else {
            gatedSourceCategories.forEachIndexed { index, category ->
                val position = 3 + index
                if (position in categoryCounts.indices) {
                    categoryCounts[position] = categoryChannels[category.category_id].orEmpty().size
                }
            }
        }

        isLoadingChannels = false
        hasLoadedDirectAllChannels = true
        // A pending direct-open query takes precedence over the normal initial category and
        // auto-play.
        if (openDirectHighlightChannelIfNeeded()) {
            updateCategoryAdapter()
            restoreChannelFocus()
            return
        }

        // The initial category comes from the favourites flag or from a name passed at launch;
        // otherwise position 0.
        selectedCategory = initialCategoryPosition()
        currentCategoryId = categories.getOrNull(selectedCategory)?.category_id ?: "all"
        txtTitle.text = CategoryDisplayText.repair(categories.getOrNull(selectedCategory)?.category_name ?: "TODOS")
        showChannels(channelsForCategory(currentCategoryId))
        updateCategoryAdapter()
        scheduleEssentialChannelsIndex()
        if (currentCategoryId == "all" && currentSearch.isBlank() && !favoritesOnlyMode) {
            scheduleAutoPlayPreferredChannel()
        } else if (currentChannels.isNotEmpty()) {
            restoreChannelFocus()
        }
        // The cached kids/hot list may be incomplete, so a fresh per-category download follows.
        if (kidsMode || hotMode) refreshCompleteAudienceChannelsFromNetwork()
    }

    /**
     * Kids and hot modes get fixed backgrounds, colours, titles and search hints and force the
     * list layout; normal mode takes its colours from the current theme. The compact layout for
     * short screens is applied last in every case.
     */
    private fun applySpecialLayoutIfNeeded() {
        val txtCategoriesTitle = findViewById<TextView>(R.id.txtLiveCategoriesTitle)
        if (kidsMode) {
            findViewById<android.view.View>(R.id.liveMainContent)
                .setBackgroundResource(R.drawable.bg_kids_playground)
            findViewById<android.view.View>(R.id.categoryPanel)
                .setBackgroundColor(Color.parseColor("#B0162343"))
            findViewById<android.view.View>(R.id.channelPanel)
                .setBackgroundColor(Color.parseColor("#9A101A2D"))
            // Reassume o layout normal da lista.
            playerPanel.visibility = android.view.View.VISIBLE
            listChannels.visibility = android.view.View.VISIBLE
            gridChannelCards.visibility = android.view.View.GONE
            txtTitle.text = "CANAIS KIDS"
            txtTitle.setTextColor(Color.parseColor("#FFE66D"))
            txtCategoriesTitle.setTextColor(Color.parseColor("#FFE66D"))
            editChannelSearch.hint = "Buscar Kids"
        } else if (hotMode) {
            findViewById<android.view.View>(R.id.liveMainContent)
                .setBackgroundResource(R.drawable.bg_hot_photo)
            findViewById<android.view.View>(R.id.categoryPanel)
                .setBackgroundColor(Color.parseColor("#B0250008"))
            findViewById<android.view.View>(R.id.channelPanel)
                .setBackgroundColor(Color.parseColor("#9A120105"))
            playerPanel.visibility = android.view.View.VISIBLE
            listChannels.visibility = android.view.View.VISIBLE
            gridChannelCards.visibility = android.view.View.GONE
            txtTitle.text = "CANAIS HOT +18"
            txtTitle.setTextColor(Color.parseColor("#FFB000"))
            txtCategoriesTitle.setTextColor(Color.parseColor("#FFB000"))
            editChannelSearch.hint = "Buscar Hot"
        } else {
            val theme = GarbevanTheme.current(this)
            findViewById<android.view.View>(R.id.liveMainContent)
                .setBackgroundColor(theme.color(theme.root))
            findViewById<android.view.View>(R.id.categoryPanel)
                .setBackgroundColor(theme.color(theme.sidebar))
            findViewById<android.view.View>(R.id.channelPanel)
                .setBackgroundColor(theme.color(theme.root))
            txtTitle.setTextColor(theme.color(theme.accent))
            txtCategoriesTitle.setTextColor(theme.color(theme.accent))
        }

        applyCompactMobileLiveLayoutIfNeeded()
    }

    /**
     * Screens shorter than 500 dp get a smaller player, tighter padding, smaller guide text and
     * the record button moved above the synopsis.
     */
    private fun applyCompactMobileLiveLayoutIfNeeded() {
        val config = resources.configuration
        if (config.screenHeightDp >= 500) return

        // 40 % of the screen height clamped to 128–155 dp; e.g. 360 dp gives 144 dp, 300 dp gives
        // 120 and becomes 128, 480 dp gives 192 and becomes 155.
        val availableHeight = (config.screenHeightDp * 0.40f).toInt().coerceIn(128, 155)
        playerFrame.layoutParams = playerFrame.layoutParams.apply {
            height = dpToPx(availableHeight)
        }

        val padding = dpToPx(6)
        playerPanel.setPadding(padding, padding, padding, padding)

        val epgPanel = findViewById<LinearLayout>(R.id.epgPanel)
        epgPanel.setPadding(padding, padding, padding, padding)
        txtNow.maxLines = 1
        txtNow.ellipsize = TextUtils.TruncateAt.END
        txtNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        txtNext.maxLines = 1
        txtNext.ellipsize = TextUtils.TruncateAt.END
        txtNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        txtSynopsis.maxLines = 2
        txtSynopsis.ellipsize = TextUtils.TruncateAt.END
        txtSynopsis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        txtSynopsis.layoutParams = (txtSynopsis.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dpToPx(4)
        }
        btnRecord.minHeight = 0
        btnRecord.minimumHeight = 0
        btnRecord.layoutParams = (btnRecord.layoutParams as LinearLayout.LayoutParams).apply {
            height = dpToPx(40)
            topMargin = dpToPx(4)
        }

        // Move the record button above the synopsis so it stays visible on short screens.
        val synopsisIndex = epgPanel.indexOfChild(txtSynopsis)
        val recordIndex = epgPanel.indexOfChild(btnRecord)
        if (synopsisIndex >= 0 && recordIndex > synopsisIndex) {
            epgPanel.removeView(btnRecord)
            epgPanel.addView(btnRecord, synopsisIndex)
        }

        playerFrame.requestLayout()
        epgPanel.requestLayout()
    }

    /**
     * The tint and state animator are removed so the drawable from styleRecordButton decides the
     * look; focus links the button with the mini player above and the channel list to the left.
     */
    private fun applyRecordButtonTheme() {
        btnRecord.isFocusable = true
        btnRecord.isFocusableInTouchMode = true
        btnRecord.backgroundTintList = null
        btnRecord.stateListAnimator = null
        // Up returns to the player and left to the channel list, matching the link set on
        // playerFrame below.
        btnRecord.nextFocusUpId = R.id.playerFrame
        btnRecord.nextFocusLeftId = R.id.listChannels
        btnRecord.setOnFocusChangeListener { _, hasFocus ->
            styleRecordButton(hasFocus)
        }
        playerFrame.nextFocusDownId = R.id.btnRecord
        styleRecordButton(btnRecord.hasFocus())
    }

    /**
     * The focused state uses a thicker stroke in the focus colour and a focus fill; white text is
     * used on focus only with dark themes, where the fill is dark.
     */
    private fun styleRecordButton(hasFocus: Boolean) {
        val theme = GarbevanTheme.current(this)
        btnRecord.setTextColor(
            if (hasFocus && !theme.isLight) Color.WHITE else theme.color(theme.text)
        )
        btnRecord.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(theme.color(if (hasFocus) theme.focusFill else theme.card))
            setStroke(
                dpToPx(if (hasFocus) 3 else 1),
                theme.color(if (hasFocus) theme.focus else theme.cardStroke)
            )
        }
    }

    private fun applySearchTheme(search: EditText) {
        val theme = GarbevanTheme.current(this)
        search.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(theme.color(theme.card))
            setStroke(dpToPx(1), theme.color(theme.cardStroke))
        }
        search.setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        search.setHintTextColor(theme.color(theme.mutedText))
    }

    private fun loadDirectAllChannels(
        api: XtreamApi,
        username: String,
        password: String,
        primaryDns: Set<String>,
        liveCategories: List<Category>
    ) {
        api.getLiveStreams(username, password, "0")
            .enqueue(object : Callback<List<LiveChannel>> {
                override fun onResponse(
                    call: Call<List<LiveChannel>>,
                    response: Response<List<LiveChannel>>
                ) {
                    val directList =
                        response.body().orEmpty().filterByDns(primaryDns).distinctBy { channelKey(it) }

                    if (directList.isNotEmpty()) {
                        for (category in liveCategories) {
                            categoryChannels[category.category_id] = emptyList()
                        }

                        allChannels = directList
                        essentialChannelsCache = emptyList()
                        applyKidsChannelFilterIfNeeded()
                        applyHotChannelFilterIfNeeded()
                        rebuildSpecialCategoriesIfNeeded(liveCategories)
                        refreshNormalVisibleChannels()
                        updateChannelNumberMap()
                        updateCategoryAdapter()

                        isLoadingChannels = false
                        if (currentSearch.isBlank() && !favoritesOnlyMode) {
                            scheduleAutoPlayPreferredChannel()
                        }
                        return
                    }

                    loadChannelsForCounts(api, username, password, liveCategories)
                }

                override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                    loadChannelsForCounts(api, username, password, liveCategories)
                }
            })
    }

    // The set holds the allowed category ids (see DirectAllChannelsCallback).
    private fun List<LiveChannel>.filterByDns(allowedCategoryIds: Set<String>): List<LiveChannel> =
        filter { hotMode || it.category_id == null || it.category_id in allowedCategoryIds }

    /**
     * Runs only in kids/hot mode: starts a new generation and asks for the categories again, with
     * RefreshCompleteAudienceCallback carrying that generation number.
     */
    private fun refreshCompleteAudienceChannelsFromNetwork() {
        if (!kidsMode && !hotMode) return

        val login = getLoginData() ?: return
        // Pre-increment, so this refresh gets a number that no earlier request holds.
        val generation = ++audienceCategoryLoadGeneration
        val api = RetrofitClient.create(login.baseUrl)

        api.getLiveCategories(login.username, login.password)
            .enqueue(RefreshCompleteAudienceCallback(generation, this, api, login))
    }

    /**
     * Fetches the streams of every category in parallel into one map keyed by channel key, seeded
     * with the channels already known so that a later entry with the same key replaces an earlier
     * one. The default argument takes a new generation on each call.
     */
    internal fun loadCompleteAudienceChannelsByCategory(
        api: XtreamApi,
        username: String,
        password: String,
        liveCategories: List<Category>,
        seedChannels: List<LiveChannel>,
        generation: Int = ++audienceCategoryLoadGeneration
    ) {
        if (!kidsMode && !hotMode) return
        if (liveCategories.isEmpty()) return

        // A LinkedHashMap keeps the order of first insertion while later writes replace the value
        // for the same key.
        val merged = linkedMapOf<String, LiveChannel>()
        for (channel in seedChannels) {
            merged[channelKey(channel)] = channel
        }

        // Shared countdown of the outstanding category requests, handed to every
        // CategoryLoadCallback together with the map.
        val remaining = Ref.IntRef().apply { element = liveCategories.size }

        for (category in liveCategories) {
            api.getLiveStreams(username, password, category.category_id)
                .enqueue(CategoryLoadCallback(generation, this, category, merged, remaining, liveCategories))
        }
    }

    /**
     * Fallback loader: one request per category, each result filtered for the mode and
     * de-duplicated; with no categories the list is finished at once.
     */
    internal fun loadChannelsForCounts(
        api: XtreamApi,
        username: String,
        password: String,
        liveCategories: List<Category>
    ) {
        if (liveCategories.isEmpty()) {
            isLoadingChannels = false
            updateAllChannels()
            updateCategoryAdapter()
            txtTitle.text = "TODOS"
            if (currentSearch.isBlank() && !favoritesOnlyMode) {
                scheduleAutoPlayPreferredChannel()
            }
            return
        }

        // Set before the requests go out; each response or failure decrements it in
        // onCategoryChannelsLoaded.
        pendingCategoryLoads = liveCategories.size

        liveCategories.forEachIndexed { index, category ->
            api.getLiveStreams(username, password, category.category_id)
                .enqueue(object : Callback<List<LiveChannel>> {
                    override fun onResponse(
                        call: Call<List<LiveChannel>>,
                        response: Response<List<LiveChannel>>
                    ) {
                        val channels = response.body().orEmpty()
                            .filter { channel -> shouldKeepChannelForMode(channel, category.category_name) }
                            .distinctBy { channelKey(it) }

                        // Position is index + 3 because the three virtual categories come first in
                        // categoryCounts.
                        onCategoryChannelsLoaded(category, index + 3, channels)
                    }

                    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                        onCategoryChannelsLoaded(category, index + 3, emptyList())
                    }
                })
        }
    }

    /**
     * Stores one category's channels and count, refreshes the list if that category is shown, and
     * when the last request finishes rebuilds allChannels and the counts and schedules auto-play.
     * A failed request arrives here with an empty list, so the countdown still reaches zero.
     */
    private fun onCategoryChannelsLoaded(
        category: Category,
        categoryPosition: Int,
        channels: List<LiveChannel>
    ) {
        categoryChannels[category.category_id] = channels

        if (categoryPosition in categoryCounts.indices) {
            categoryCounts[categoryPosition] = channels.size
        }

        if (currentCategoryId == category.category_id) {
            applyCurrentChannelFilter()
        }

        // Decremented after storing, so the final pass in updateAllChannels sees every category.
        pendingCategoryLoads--

        if (pendingCategoryLoads <= 0) {
            isLoadingChannels = false

            val currentCategoryTitle = categories.getOrNull(selectedCategory)?.category_name ?: "TODOS"
            txtTitle.text = CategoryDisplayText.repair(currentCategoryTitle)

            updateAllChannels()
            updateCategoryAdapter()

            if (currentSearch.isBlank() && !favoritesOnlyMode) {
                scheduleAutoPlayPreferredChannel()
            }
        }
    }

    /**
     * Central D-pad and back handling; the branches are tested in order and each consumed key
     * returns true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both key down and key up are consumed, but only key down goes back, so one press acts
        // once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                onBackPressed()
            }
            return true
        }

        // In fullscreen, up/down change channel; repeatCount 0 means holding the key changes only
        // one channel.
        if (isFullscreen && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                changeFullscreenChannel(if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
            }
            return true
        }

        // Left from the channel list always returns to the selected category instead of normal
        // focus search.
        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelBrowserHasFocus()) {
            focusSelectedCategory()
            return true
        }

        // Right from the channel list goes to the mini player in normal mode and cancels the idle
        // return to fullscreen.
        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && listChannels.hasFocus() && !kidsMode && !hotMode) {
            cancelReturnToCurrentChannelFullscreen()
            playerFrame.requestFocus()
            return true
        }

        // Up/down in the channel list restart the idle timer that returns to fullscreen; the key
        // itself still moves the selection.
        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN) {
            if (listChannels.hasFocus() && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                scheduleReturnToCurrentChannelFullscreen()
            }
        }

        // At the top of the categories, the first UP arms the search field and a second UP moves focus there.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP && listCategories.hasFocus()) {
            if (listCategories.selectedItemPosition <= 0) {
                if (searchFromTopArmed && event.repeatCount <= 0) {
                    searchFromTopArmed = false
                    editChannelSearch.requestFocus()
                    editChannelSearch.setSelection(editChannelSearch.text.length)
                    return true
                }
                searchFromTopArmed = true
                listCategories.setSelection(0)
                categoryAdapter?.setSelectedPosition(0, listCategories)
                return true
            }
        }
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && listCategories.hasFocus() && event.keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            searchFromTopArmed = false
        }
        // Down on the last category is consumed so focus can't leave the list at the bottom.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && listCategories.hasFocus() && categories.isNotEmpty()) {
            if (listCategories.selectedItemPosition >= categories.lastIndex) {
                listCategories.setSelection(categories.lastIndex)
                categoryAdapter?.setSelectedPosition(categories.lastIndex, listCategories)
                return true
            }
        }
        // Right on a category opens the highlighted one and moves focus to its channels; an
        // out-of-range highlight falls back to selectedCategory.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && listCategories.hasFocus()) {
            val selectedPosition = listCategories.selectedItemPosition
            selectCategory(if (selectedPosition in categories.indices) selectedPosition else selectedCategory, true)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Moves by direction (-1 up, +1 down) from the playing channel in the shown list;
     * LiveChannelNavigationPolicy decides the target or returns null, and null leaves the channel
     * as it is.
     */
    private fun changeFullscreenChannel(direction: Int) {
        val currentKey = currentPlayingChannelKey ?: return
        val currentIndex = currentChannels.indexOfFirst { channelKey(it) == currentKey }
        val target = LiveChannelNavigationPolicy.targetIndex(currentIndex, currentChannels.size, direction) ?: return
        playChannelAt(target, fullscreenIfSame = false, saveAsLast = true)
    }

    /**
     * Opens a category: a PIN-protected category first asks for access and re-runs this call from
     * the access callback after refreshing the visible channels. Selecting clears any search,
     * since a search lists matches from all channels, then prefers the playing channel in the new
     * list.
     */
    fun selectCategory(position: Int, moveFocusToChannels: Boolean = false) {
        if (position !in categories.indices) return
        val category = categories[position]
        if (ParentalCategoryPolicy.requiresPin(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id)) {
            ParentalCategoryPolicy.requestCategoryAccess(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id, category.category_name) {
                refreshNormalVisibleChannels()
                selectCategory(position, moveFocusToChannels)
            }
            return
        }
        // Clearing the text also fires the TextWatcher, which reapplies the filter for the old
        // category before the category fields below are updated.
        if (currentSearch.isNotBlank() || editChannelSearch.text.length > 0) {
            currentSearch = ""
            editChannelSearch.setText("")
        }
        selectedCategory = position
        currentCategoryId = category.category_id
        txtTitle.text = if (isLoadingChannels) "CARREGANDO CANAIS" else CategoryDisplayText.repair(category.category_name)
        listCategories.setSelection(position)
        categoryAdapter?.setSelectedPosition(position, listCategories)
        // Chosen before applyCurrentChannelFilter, which keeps this index when the playing channel
        // isn't in the list.
        selectedChannel = preferredChannelIndex(channelsForCategory(category.category_id))
        applyCurrentChannelFilter()
        if (moveFocusToChannels && currentChannels.isNotEmpty()) restoreChannelFocus()
    }

    private fun refreshCurrentCategoryChannelsIfStable() {
        if (isLoadingChannels) return
        applyCurrentChannelFilter()
    }

    /**
     * Resolves a category id to its channels and applies the parental gate: per channel in
     * kids/hot mode, per category id for server categories; the virtual lists in normal mode come
     * from normalVisibleChannels, which is already gated.
     */
    fun channelsForCategory(categoryId: String): List<LiveChannel> {
        val channels = when (categoryId) {
            "virtual_essentials" -> essentialChannels()
            "virtual_favorites" -> favoriteChannels()
            "all" -> visibleChannelsForCurrentMode()
            else -> categoryChannels[categoryId].orEmpty()
        }
        // A locked server category returns an empty list instead of its channels.
        return when {
            kidsMode || hotMode -> channels.filter { ParentalCategoryPolicy.canShowContent(this, ParentalCategoryPolicy.ContentType.LIVE, it.category_id) }
            categoryId == "all" || categoryId == "virtual_favorites" || categoryId == "virtual_essentials" -> channels
            ParentalCategoryPolicy.canShowContent(
                this,
                ParentalCategoryPolicy.ContentType.LIVE,
                categoryId
            ) -> channels
            else -> emptyList()
        }
    }

    /**
     * The favourites flag is consumed on first use and picks FAVORITOS, or 0 if it isn't present.
     * Otherwise the first category whose accent-free name equals, contains or is contained in the
     * requested name wins, e.g. "esportes" matches "ESPORTES HD"; the name is cleared after a
     * match so only the first load uses it.
     */
    fun initialCategoryPosition(): Int {
        if (openFavoritesOnStart) {
            openFavoritesOnStart = false
            return categories.indexOfFirst { it.category_id == "virtual_favorites" }.coerceAtLeast(0)
        }
        val wanted = lowercaseWithoutAccents(initialCategoryName)
        if (wanted.isBlank()) return 0
        return categories.indexOfFirst { category ->
            val name = lowercaseWithoutAccents(category.category_name)
            name == wanted || name.contains(wanted) || wanted.contains(name)
        }.takeIf { it >= 0 }?.also { initialCategoryName = "" } ?: 0
    }

    /**
     * Rebuilds the shown list from the category or the search and picks the row to select. A
     * search matches the accent-free text "channel name + category name" across all visible
     * channels, e.g. "globo" finds both "Globo RJ" and any channel in a category named GLOBO.
     */
    internal fun applyCurrentChannelFilter() {
        val searchTerm = currentSearch
        // One or two characters show an empty list and a hint; blank text shows the category.
        if (searchTerm.isNotBlank() && searchTerm.length < MIN_SEARCH_CHARACTERS) {
            selectedChannel = -1
            txtTitle.setText("Digite ao menos 3 caracteres")
            showChannels(emptyList())
            return
        }

        // Rebuild the category name lookup only when the category list has changed.
        val categorySignature = "${categories.size}|${categories.firstOrNull()?.category_id.orEmpty()}|${categories.lastOrNull()?.category_id.orEmpty()}"
        if (categoryNameSignature != categorySignature) {
            categoryNameById = categories.associate { it.category_id to it.category_name }
            categoryNameSignature = categorySignature
        }
        val searchNormalized = lowercaseWithoutAccents(searchTerm)

        // A non-blank search ignores the current category and searches all visible channels.
        val filtered = if (searchTerm.isBlank()) {
            channelsForCategory(currentCategoryId)
        } else {
            visibleChannelsForCurrentMode().filter { channel ->
                val channelName = channel.name.orEmpty()
                val categoryName = categoryNameById[channel.category_id].orEmpty()
                lowercaseWithoutAccents("$channelName $categoryName").contains(searchNormalized)
            }
        }
        // Kids/hot results are checked again against the mode rules with the category name.
        val safeFiltered = if (kidsMode || hotMode) {
            filtered.filter { channel ->
                val categoryName = categoryNameById[channel.category_id].orEmpty()
                shouldKeepChannelForMode(channel, categoryName)
            }
        } else {
            filtered
        }

        // Selection prefers the playing channel, then the previous index if it still fits, then
        // the first row; an empty list gives -1.
        selectedChannel = if (safeFiltered.isEmpty()) {
            -1
        } else {
            val playingKey = currentPlayingChannelKey
            val playingIndex = playingKey?.let { key ->
                safeFiltered.indexOfFirst { channelKey(it) == key }
            } ?: -1
            when {
                playingIndex >= 0 -> playingIndex
                selectedChannel in safeFiltered.indices -> selectedChannel
                else -> 0
            }
        }
        txtTitle.setText(
            when {
                searchTerm.isNotBlank() && safeFiltered.isEmpty() -> "Sem resultados para a pesquisa"
                searchTerm.isNotBlank() -> "BUSCA"
                isLoadingChannels -> "CARREGANDO CANAIS"
                else -> CategoryDisplayText.repair(categories.getOrNull(selectedCategory)?.category_name ?: "TODOS")
            }
        )
        showChannels(safeFiltered)
        // One-shot from the launch option: the first result plays and fullscreen opens once, then
        // the flag is cleared.
        if (autoOpenFirstSearch && searchTerm.isNotBlank() && safeFiltered.isNotEmpty()) {
            autoOpenFirstSearch = false
            playChannelAt(0, fullscreenIfSame = true, saveAsLast = true)
            if (!isFullscreen) toggleFullscreen()
        }
    }

    /**
     * Cancels any pending search first, then handles blank and too-short text at once; longer text
     * clears the list, shows "BUSCANDO..." and filters after SEARCH_DEBOUNCE_MS.
     */
    private fun scheduleChannelSearch() {
        channelSearchRunnable?.let(channelSearchHandler::removeCallbacks)
        if (currentSearch.isBlank()) {
            applyCurrentChannelFilter()
            return
        }
        if (currentSearch.length < MIN_SEARCH_CHARACTERS) {
            selectedChannel = -1
            txtTitle.setText("Digite ao menos 3 caracteres")
            showChannels(emptyList())
            return
        }

        // The list is emptied while waiting so rows from the old result can't be clicked under the
        // new title.
        selectedChannel = -1
        txtTitle.setText("BUSCANDO...")
        showChannels(emptyList())
        val runnable = Runnable { applyCurrentChannelFilter() }
        channelSearchRunnable = runnable
        channelSearchHandler.postDelayed(runnable, SEARCH_DEBOUNCE_MS)
    }

    /**
     * One-shot direct open: finds channels whose name plus category contains the query, picks the
     * best per QueryMatchComparator, with an exact name match passed in as the first criterion and
     * shorter names next, then opens its category, plays it and goes fullscreen. Returns false
     * when there is no query or no match.
     */
    internal fun openDirectHighlightChannelIfNeeded(): Boolean {
        val query = directOpenQuery.takeIf { it.isNotBlank() } ?: return false
        val normalizedQuery = lowercaseWithoutAccents(query)
        val names = categories.associate { it.category_id to it.category_name }
        val allMatchesQuery = allChannels.filter { channel ->
            val categoryName = names[channel.category_id].orEmpty()
            lowercaseWithoutAccents("${channel.name.orEmpty()} $categoryName").contains(normalizedQuery)
        }
        // thenBy on name length breaks ties left by the comparator in favour of the shortest name.
        val target = allMatchesQuery.sortedWith(
            QueryMatchComparator(
                compareByDescending<LiveChannel> { lowercaseWithoutAccents(it.name.orEmpty()) == normalizedQuery },
                this,
                normalizedQuery
            ).thenBy { it.name.orEmpty().length }
        ).firstOrNull() ?: return false

        // The query and the search are cleared before playing so the text change and later loads
        // don't open the channel again.
        directOpenQuery = ""
        currentSearch = ""
        editChannelSearch.setText("")
        selectedCategory = categories.indexOfFirst { it.category_id == target.category_id }.takeIf { it >= 0 } ?: 0
        currentCategoryId = categories.getOrNull(selectedCategory)?.category_id ?: "all"
        txtTitle.setText(CategoryDisplayText.repair(categories.getOrNull(selectedCategory)?.category_name ?: "TODOS"))
        val sourceChannels = channelsForCategory(currentCategoryId).ifEmpty { allChannels }
        selectedChannel = sourceChannels.indexOfFirst { channelKey(it) == channelKey(target) }.takeIf { it >= 0 } ?: 0
        showChannels(sourceChannels)
        categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
        listCategories.setSelection(selectedCategory)
        playChannelAt(selectedChannel, fullscreenIfSame = true, saveAsLast = true)
        if (!isFullscreen) toggleFullscreen()
        return true
    }

    /**
     * Replaces the shown channel list: the adapter is created on first use and updated in place
     * afterwards. Favourite keys are re-read from preferences on each call so the star markers
     * follow the latest toggles.
     */
    internal fun showChannels(items: List<LiveChannel>) {
        currentChannels = items
        // Read once and passed to the adapter instead of reading preferences per row.
        val favoriteChannelKeys = favoriteChannelKeys()
        val adapter = channelAdapter
        if (adapter == null) {
            channelAdapter = ChannelAdapter(
                this,
                currentChannels,
                channelNumberMap,
                favoriteChannelKeys,
                { channel: LiveChannel -> toggleFavoriteChannel(channel) },
                false
            )
            channelAdapter?.setSelectedPosition(selectedChannel, listChannels)
            channelAdapter?.setActiveChannelKey(currentPlayingChannelKey, listChannels)
            listChannels.adapter = channelAdapter
        } else {
            adapter.replaceChannels(
                channels = currentChannels,
                channelNumbers = channelNumberMap,
                favoriteKeys = favoriteChannelKeys,
                selectedPosition = selectedChannel
            )
            adapter.setActiveChannelKey(currentPlayingChannelKey, listChannels)
        }
        syncActiveChannelMarkers()
    }

    private fun updateAllChannels() {
        val names = categories.associate { it.category_id to it.category_name }
        // The first three categories are the combined lists (all, favorites, essentials).
        val aggregatedChannels = categories
            .drop(3)
            .asSequence()
            .flatMap { category -> categoryChannels[category.category_id].orEmpty().asSequence() }
            .filter { channel ->
                val categoryName = names[channel.category_id].orEmpty()
                shouldKeepChannelForMode(channel, categoryName)
            }
            .distinctBy(::channelKey)
            .sortedBy(::normalizedChannelName)
            .toList()
        // While categories are still loading the aggregated list is discarded, so a partial list
        // never replaces allChannels.
        if (!isLoadingChannels) {
            allChannels = aggregatedChannels
            essentialChannelsCache = emptyList()
            refreshNormalVisibleChannels()
            updateChannelNumberMap()
        }
        if (favoritesOnlyMode && categoryCounts.isNotEmpty()) {
            categoryCounts[0] = favoriteChannels().size
            updateCategoryAdapter()
            return
        }
        // The essentials count is shown as loading and recomputed in the background from the new
        // visible list.
        if (categoryCounts.isNotEmpty() && (!isLoadingChannels || hasLoadedDirectAllChannels)) {
            categoryCounts[0] = allChannels.size
            if (categoryCounts.size > 1) categoryCounts[1] = favoriteChannels().size
            if (categoryCounts.size > 2) {
                categoryCounts[2] = LOADING_COUNT
                scheduleEssentialChannelsIndex()
            }
        }
        if (currentCategoryId == "all" && !isLoadingChannels) {
            applyCurrentChannelFilter()
        }
    }

    /**
     * Pushes names and a copy of the counts to the category adapter. While the list has D-pad
     * focus, the row the user highlighted stays highlighted, instead of jumping to
     * selectedCategory.
     */
    internal fun updateCategoryAdapter() {
        // Only a focused, non-touch list keeps its own highlight; otherwise the active category is
        // used.
        val savedCategorySelection = listCategories.selectedItemPosition
            .takeIf { listCategories.hasFocus() && !listCategories.isInTouchMode && it in categoryNames.indices }
            ?: selectedCategory

        val adapter = categoryAdapter
        if (adapter == null) {
            categoryAdapter = CategoryAdapter(this, categoryNames, categoryCounts.toList())
            listCategories.adapter = categoryAdapter
            if (savedCategorySelection in categoryNames.indices) {
                listCategories.setSelection(savedCategorySelection)
            }
        } else {
            adapter.updateData(categoryNames, categoryCounts.toList())
        }
        categoryAdapter?.setSelectedPosition(savedCategorySelection, listCategories)
        syncActiveChannelMarkers()
    }

    /**
     * Focus first, then the posted restore, which only runs if the list really has focus.
     */
    private fun focusSelectedCategory() {
        listCategories.requestFocus()
        restoreSelectedCategoryFocus()
    }

    /**
     * Posted so it runs after the focus change and layout; if focus moved away meanwhile or there
     * are no categories it does nothing.
     */
    private fun restoreSelectedCategoryFocus() {
        listCategories.post {
            if (!listCategories.hasFocus() || categories.isEmpty()) return@post
            val selected = selectedCategory.coerceIn(categories.indices)
            listCategories.setSelection(selected)
            categoryAdapter?.setSelectedPosition(selected, listCategories)
            channelAdapter?.setSelectedPosition(selectedChannel, listChannels)
        }
    }

    private fun updateChannelAdapter() {
        showChannels(currentChannels)
    }

    private fun setLoadingState() {
        txtTitle.text = "TODOS"
        categoryNames = listOf("TODOS", "FAVORITOS", "ESSENCIAIS")
        categoryCounts = mutableListOf(LOADING_COUNT, 0, 0)
        categories = listOf(
            Category("all", "TODOS"),
            Category("virtual_favorites", "FAVORITOS"),
            Category("virtual_essentials", "ESSENCIAIS")
        )
        currentChannels = emptyList()
        channelNumberMap = emptyMap()
        categoryNameById = emptyMap()
        categoryNameSignature = ""
        selectedCategory = 0
        selectedChannel = -1

        updateCategoryAdapter()
        updateChannelAdapter()
    }

    private fun playOrFullscreen(position: Int) {
        playChannelAt(position, fullscreenIfSame = true, saveAsLast = true)
    }

    /**
     * Opens the channel at a position in currentChannels. It stops a recording of another channel,
     * resets the failover state when the channel changes, toggles fullscreen when the same channel
     * is clicked again, otherwise clears retry timers and counters, builds the URL
     * base/live/user/password/streamId.extension and loads it into the player. A channel without a
     * positive stream id, or with an unusable URL, shows the maintenance label instead.
     */
    private fun playChannelAt(position: Int, fullscreenIfSame: Boolean, saveAsLast: Boolean) {
        if (position !in currentChannels.indices) return

        val channel = currentChannels[position]
        val channelUrlKey = channelKey(channel)

        // Switching to another channel ends an active recording.
        if (LiveStreamRecording.isRecording() && currentPlayingChannelKey?.let { key -> key != channelUrlKey } == true) {
            stopLiveRecording(showConfirmation = true)
        }

        // Any earlier final failure is forgotten, so the new attempt can reach the maintenance
        // state again.
        finalizedPlaybackFailureKey = null
        hideChannelMaintenance()

        // A different channel starts with a fresh failover state.
        if (playbackFailoverChannelKey != channelUrlKey) {
            playbackFailoverChannelKey = channelUrlKey
            attemptedPlaybackDns.clear()
            formatFallbackNoticeChannelKey = null
            dnsFallbackNoticeChannelKey = null
            playbackRecoveryToast?.cancel()
            scheduleAlternativeServerOffer(channelUrlKey)
        }

        // Clicking the playing channel only switches fullscreen; the stream isn't reloaded.
        if (fullscreenIfSame && currentPlayingChannelKey == channelUrlKey) {
            toggleFullscreen()
            return
        }

        // Timers and counters from the previous stream are cleared before the new one starts, so
        // none of them fires for the wrong channel.
        cancelPendingPlaybackRecovery()
        cancelPlaybackStallCheck()
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        sameStreamRetryCount = 0
        currentChannelReachedReady = false
        recentRebufferTimes.clear()

        // Without valid login data nothing is played; getLoginData has already shown a toast.
        val data = getLoginData() ?: return

        val streamId = channel.stream_id
        if (streamId != null && streamId > 0) {
            selectedChannel = position
            currentPlayingChannelKey = channelUrlKey
            channelAdapter?.setSelectedPosition(position, listChannels)
            syncActiveChannelMarkers()
            txtActiveChannel.text = "Abrindo • ${activeChannelLabel(channel)}"
            showActiveChannelLabel()
            previewChannelGuide(position)

            // The extension comes from the user's stream setting, which resets any ts/m3u8 switch
            // made for the previous stream.
            val extension = GarbevanStreamCompat.liveExtension(this)
            currentStreamExtension = extension
            triedTsFallbackForCurrentChannel = false
            // trimEnd drops trailing slashes, so a base ending in "/" still yields a single slash
            // before "live"; with stream id 42 and "ts" the path ends in "/42.ts".
            val url =
                "${data.baseUrl.trimEnd('/')}/live/${data.username}/${data.password}/$streamId.$extension"

            // The player isn't touched for a URL that SafeContentLauncher rejects; the label shows
            // maintenance instead.
            if (!SafeContentLauncher.isUsableStreamUrl(url)) {
                txtLiveMaintenance.text = "Garbevan informa\nCanal em manutencao"
                txtLiveMaintenance.visibility = View.VISIBLE
                return
            }

            currentStreamUrl = url
            initializeLivePlayer()
            val item = liveMediaItem(url)
            // The audio flag is lowered around resetForNewMedia and setMediaItem and raised before
            // prepare, so the automatic audio choice is armed for the tracks of the new item; any
            // exception here goes to the normal recovery path.
            runCatching {
                // Cancel any pending health check left from the previous channel.
                playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
                awaitingChannelReady = true
                playbackFallbackInProgress = false
                player?.playWhenReady = true
                automaticAudioSelectionPending = false
                player?.let(AudioTrackPolicy::resetForNewMedia)
                player?.setMediaItem(item, true)
                automaticAudioSelectionPending = true
                player?.prepare()
            }.onFailure {
                handlePlaybackConnectionIssue()
            }
            // The health check is armed after prepare, so a stream that never reaches READY
            // triggers recovery.
            schedulePlaybackHealthCheck()
            if (saveAsLast) saveLastChannel(channel)
        } else {
            txtLiveMaintenance.text = "Garbevan informa\nCanal em manutencao"
            txtLiveMaintenance.visibility = View.VISIBLE
        }
    }

    /**
     * Posts one check that treats "not READY after the timeout" as a connection issue. It runs
     * only when GarbevanStreamCompat is enabled; the delay is what fallbackDelayMs returns for the
     * profile's read timeout plus 1.5 s.
     */
    private fun schedulePlaybackHealthCheck() {
        playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
        playbackHealthRunnable = null
        // With the compat setting off, only player errors, stalls and the offer timer drive
        // recovery.
        if (!GarbevanStreamCompat.isEnabled(this)) return

        lateinit var runnable: Runnable
        runnable = Runnable {
            val activePlayer = player ?: return@Runnable
            if (activePlayer.playbackState != Player.STATE_READY &&
                currentPlayingChannelKey != null
            ) {
                handlePlaybackConnectionIssue()
            }
        }
        playbackHealthRunnable = runnable
        // The first READY removes this check again.
        playbackHealthHandler.postDelayed(
            runnable,
            GarbevanStreamCompat.fallbackDelayMs(this, currentPlaybackProfile().readTimeoutMs + 1_500L)
        )
    }

    /**
     * Handles a rebuffer after the channel has played: the stability timer restarts from zero,
     * low-latency mode may switch to the stable profile, and otherwise a 10 s stall check treats
     * continued buffering on the same channel as a connection failure.
     */
    private fun onLivePlaybackBuffering() {
        if (!currentChannelReachedReady || playbackFallbackInProgress) return
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        // When the adaptive switch restarts the stream, the stall check isn't needed.
        if (registerAdaptiveRebuffer()) return
        cancelPlaybackStallCheck()
        val channelKey = currentPlayingChannelKey ?: return
        // The captured key makes the check do nothing if the user has changed channel in the
        // meantime.
        playbackStallRunnable = Runnable {
            val activePlayer = player ?: return@Runnable
            if (currentPlayingChannelKey == channelKey &&
                activePlayer.playbackState == Player.STATE_BUFFERING
            ) {
                awaitingChannelReady = true
                scheduleAlternativeServerOffer(channelKey)
                handlePlaybackConnectionIssue()
            }
        }.also { playbackHealthHandler.postDelayed(it, PLAYBACK_STALL_TIMEOUT_MS) }
    }

    // In low-latency mode, two rebuffers within a minute restart the stream with the stable override.
    private fun registerAdaptiveRebuffer(): Boolean {
        if (LivePlaybackPolicy.selectedMode(this) != LivePlaybackPolicy.Mode.LOW_LATENCY ||
            adaptiveStableOverride
        ) {
            return false
        }
        // Timestamps older than the window are dropped first; e.g. rebuffers at 0 s and 30 s
        // trigger the switch, but a second one at 70 s finds 0 s expired and counts as the first.
        val now = System.currentTimeMillis()
        while (recentRebufferTimes.isNotEmpty() && now - recentRebufferTimes.first() > ADAPTIVE_REBUFFER_WINDOW_MS) {
            recentRebufferTimes.removeFirst()
        }
        recentRebufferTimes.addLast(now)
        // Below the limit the normal stall handling continues.
        if (recentRebufferTimes.size < ADAPTIVE_REBUFFER_LIMIT) return false

        adaptiveStableOverride = true
        recentRebufferTimes.clear()
        Toast.makeText(this, "Ajustando o canal para maior estabilidade...", Toast.LENGTH_SHORT).show()
        restartCurrentStream(120L)
        return true
    }

    // After a minute of steady playback the retry state is reset; after four more
    // minutes the stable override is dropped again.
    private fun schedulePlaybackStabilityReset() {
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        val channelKey = currentPlayingChannelKey ?: return
        playbackStabilityRunnable = Runnable {
            val activePlayer = player ?: return@Runnable
            if (currentPlayingChannelKey != channelKey ||
                activePlayer.playbackState != Player.STATE_READY ||
                !activePlayer.isPlaying
            ) {
                return@Runnable
            }
            // A minute of steady playback restores the full retry budget, including the format
            // switch.
            sameStreamRetryCount = 0
            triedTsFallbackForCurrentChannel = false
            if (!adaptiveStableOverride ||
                LivePlaybackPolicy.selectedMode(this) != LivePlaybackPolicy.Mode.LOW_LATENCY
            ) {
                return@Runnable
            }
            // Replacing the field with the second timer keeps it cancellable by the same
            // removeCallbacks calls.
            playbackStabilityRunnable = Runnable {
                val stablePlayer = player ?: return@Runnable
                if (currentPlayingChannelKey == channelKey &&
                    stablePlayer.playbackState == Player.STATE_READY &&
                    stablePlayer.isPlaying
                ) {
                    adaptiveStableOverride = false
                }
            }.also { playbackHealthHandler.postDelayed(it, 4 * 60_000L) }
        }.also { playbackHealthHandler.postDelayed(it, 60_000L) }
    }

    /**
     * Removes and forgets the stall timer; called whenever the player is ready, idle, ended or
     * about to be restarted.
     */
    private fun cancelPlaybackStallCheck() {
        playbackStallRunnable?.let(playbackHealthHandler::removeCallbacks)
        playbackStallRunnable = null
    }

    /**
     * Also clears the fallback flag, so a later connection issue is handled instead of being
     * ignored while no restart is pending.
     */
    private fun cancelPendingPlaybackRecovery() {
        playbackRecoveryRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackRecoveryRunnable = null
        playbackFallbackInProgress = false
    }

    // Reloads the same stream URL after a delay, unless the user has moved on meanwhile.
    private fun restartCurrentStream(
        delayMs: Long
    ) {
        // A restart needs both a playing channel and a URL; with either missing nothing is
        // scheduled.
        val expectedChannelKey =
            currentPlayingChannelKey ?: return

        val expectedStreamUrl =
            currentStreamUrl
                .takeIf { it.isNotBlank() }
                ?: return

        cancelPendingPlaybackRecovery()
        cancelPlaybackStallCheck()

        // The restart counts as a new open: READY is awaited again and errors are ignored until
        // the delayed reload runs.
        currentChannelReachedReady = false
        awaitingChannelReady = true
        playbackFallbackInProgress = true
        scheduleAlternativeServerOffer(
            expectedChannelKey
        )

        // Aborts if the activity is closing or the channel or URL changed during the delay;
        // otherwise reinitializes the player, which may rebuild it for a new profile, reloads the
        // same URL and re-arms the health check.
        val runnable = Runnable {
            if (
                isFinishing ||
                isDestroyed ||
                currentPlayingChannelKey !=
                    expectedChannelKey ||
                currentStreamUrl !=
                    expectedStreamUrl
            ) {
                playbackFallbackInProgress = false
                return@Runnable
            }

            runCatching {
                initializeLivePlayer()

                val livePlayer =
                    player
                        ?: error("Player indisponivel")

                livePlayer.playWhenReady = true

                automaticAudioSelectionPending = false
                AudioTrackPolicy.resetForNewMedia(
                    livePlayer
                )

                livePlayer.setMediaItem(
                    liveMediaItem(
                        expectedStreamUrl
                    ),
                    true
                )

                automaticAudioSelectionPending = true
                livePlayer.prepare()

                schedulePlaybackHealthCheck()
            }.onFailure {
                playbackFallbackInProgress = false
                handlePlaybackConnectionIssue()
            }.onSuccess {
                playbackFallbackInProgress =
                    false
            }
        }

        // Stored so cancelPendingPlaybackRecovery and playChannelAt can cancel it before it runs.
        playbackRecoveryRunnable = runnable
        playbackHealthHandler.postDelayed(
            runnable,
            delayMs
        )
    }

    // Marks the channel as failed if it still has not become ready when the timer fires.
    private fun scheduleAlternativeServerOffer(
        channelKey: String
    ) {
        // Besides posting the 15 s offer timer, this cancels any pending restart, stall and
        // stability timers, so callers that need a restart schedule it afterwards, as
        // restartCurrentStream does.
        playbackOfferRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackRecoveryRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackStallRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackStabilityRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        // Does nothing if the channel became ready or the user changed channel before the timer
        // fired.
        val runnable = Runnable {
            if (!awaitingChannelReady) {
                return@Runnable
            }

            if (
                currentPlayingChannelKey !=
                    channelKey
            ) {
                return@Runnable
            }

            finalizeCurrentChannelFailure(
                channelKey
            )
        }

        playbackOfferRunnable = runnable
        playbackHealthHandler.postDelayed(
            runnable,
            ALTERNATIVE_OFFER_DELAY_MS
        )
    }

    /**
     * Runs once per channel key while READY is still awaited: shows the maintenance notice,
     * records the failure and, if PlaybackFailureTracker decides so, shows the server-switch
     * offer. After the offer closes, focus returns to the view that had it, if that view is still
     * visible and focusable.
     */
    private fun finalizeCurrentChannelFailure(
        channelKey: String
    ) {
        if (!awaitingChannelReady) return
        if (currentPlayingChannelKey != channelKey) return
        // A second trigger for the same channel, e.g. from a later timer, is ignored.
        if (finalizedPlaybackFailureKey == channelKey) return

        finalizedPlaybackFailureKey = channelKey
        showChannelMaintenance()
        val restoreFocusView =
            currentFocus

        // The tracker keeps failure history per content area; its decision controls whether the
        // offer dialog appears.
        val decision =
            PlaybackFailureTracker.recordFailure(
                this,
                "channels",
                channelKey
            )

        // Without a switch offer the maintenance notice stays as the only feedback.
        if (!decision.shouldOfferSwitch) return

        SystemHealthAlertManager.showPlaybackFailureOffer(
            this,
            "channels"
        ) {
            if (
                !isFinishing &&
                !isDestroyed
            ) {
                restoreFocusView
                    ?.takeIf {
                        it.isFocusable &&
                            it.visibility ==
                                View.VISIBLE
                    }
                    ?.requestFocus()
            }
        }
    }

    /**
     * Shows the tracker's maintenance text in a dark rounded box outlined in the theme focus
     * colour, and hides the channel label that occupies the same spot.
     */
    private fun showChannelMaintenance() {
        val theme =
            GarbevanTheme.current(this)

        txtLiveMaintenance.text =
            PlaybackFailureTracker.maintenanceMessage(
                "channels"
            )

        txtLiveMaintenance.background =
            GradientDrawable().apply {
                cornerRadius =
                    dpToPx(8).toFloat()

                setColor(
                    Color.parseColor("#DD050806")
                )

                setStroke(
                    dpToPx(2),
                    theme.color(
                        theme.focus
                    )
                )
            }

        txtActiveChannel.visibility =
            View.GONE

        txtLiveMaintenance.visibility =
            View.VISIBLE
    }

    private fun hideChannelMaintenance() {
        txtLiveMaintenance.visibility =
            View.GONE
    }

    // Recovery order: retry the same stream once, then switch between m3u8 and ts,
    // then move on to the next DNS of the server.
    private fun handlePlaybackConnectionIssue() {
        // Errors are ignored while a delayed restart or DNS switch is pending.
        if (playbackFallbackInProgress) return

        val login = getLoginData() ?: return

        currentPlayingChannelKey?.let {
            scheduleAlternativeServerOffer(it)
        }

        // Step one: while the retry budget lasts, reload the same URL after 650 ms.
        if (
            sameStreamRetryCount < SAME_STREAM_RETRY_LIMIT &&
            currentStreamUrl.isNotBlank()
        ) {
            sameStreamRetryCount++
            restartCurrentStream(SAME_STREAM_RETRY_DELAY_MS)
            return
        }

        // Step two: switch ts to m3u8 or the other way round once for this channel; a recording is
        // stopped first because recording requires ts.
        val playingChannel = currentPlayingChannel()
        if (
            !triedTsFallbackForCurrentChannel &&
            playingChannel != null
        ) {
            // Recording only works on ts, so it is stopped before the format changes.
            if (LiveStreamRecording.isRecording()) {
                stopLiveRecording(showConfirmation = true)
            }

            // The flag is set before the reload, so a failure in the try block below falls through
            // to the DNS step.
            triedTsFallbackForCurrentChannel = true
            currentStreamExtension =
                if (
                    currentStreamExtension.equals(
                        "m3u8",
                        ignoreCase = true
                    )
                ) {
                    "ts"
                } else {
                    "m3u8"
                }

            val channel =
                playingChannel

            channel.stream_id?.let { id ->
                val url =
                    "${login.baseUrl.trimEnd('/')}/live/${login.username}/" +
                        "${login.password}/$id.$currentStreamExtension"

                currentStreamUrl = url
                sameStreamRetryCount = 0
                currentChannelReachedReady = false
                awaitingChannelReady = true
                txtActiveChannel.text =
                    "Abrindo • ${activeChannelLabel(channel)}"
                showActiveChannelLabel()

                showPlaybackRecoveryNotice(
                    currentPlayingChannelKey,
                    formatFallback = true,
                    message =
                        "Sinal instavel. Tentando formato alternativo..."
                )

                runCatching {
                    initializeLivePlayer()
                    player?.playWhenReady = true
                    automaticAudioSelectionPending = false
                    player?.let { AudioTrackPolicy.resetForNewMedia(it) }
                    player?.setMediaItem(liveMediaItem(url), true)
                    automaticAudioSelectionPending = true
                    player?.prepare()
                    schedulePlaybackHealthCheck()
                }.onFailure {
                    handlePlaybackConnectionIssue()
                }
            }
            return
        }
        // Step three needs at least two DNS entries for the server; with one, recovery stops here
        // and the offer timer decides.
        if (ServerRegistry.getDnsCount(this, login.server) < 2) return

        // The failing base URL is recorded; e.g. with three DNS entries the third recorded URL
        // reaches the count and switching stops.
        attemptedPlaybackDns.add(PanelConfigManager.normalizeUrl(login.baseUrl))
        if (attemptedPlaybackDns.size >= ServerRegistry.getDnsCount(this, login.server)) {
            playbackFallbackInProgress = false
            return
        }

        // The flag holds off new errors until the replay posted below runs.
        playbackFallbackInProgress = true
        if (!ServerRegistry.switchToNextDns(this, login.server)) {
            playbackFallbackInProgress = false
            return
        }

        showPlaybackRecoveryNotice(
            currentPlayingChannelKey,
            formatFallback = false,
            message = "Conexao instavel. Tentando alternativa..."
        )

        // Clearing the playing key makes playChannelAt load the stream again instead of toggling
        // fullscreen. Because the channel key doesn't change, the tried DNS list survives, while
        // the retry count and format switch start fresh for the new DNS.
        player?.stop()
        val playingKey = currentPlayingChannelKey
        currentPlayingChannelKey = null
        val restoredIndex =
            currentChannels.indexOfFirst { channelKey(it) == playingKey }.takeIf { it >= 0 }
                ?: selectedChannel.takeIf { it in currentChannels.indices } ?: 0

        // The 700 ms delay gives switchToNextDns time before the replay; the row is found again by
        // channel key, else the selected row, else 0.
        playerFrame.postDelayed({
            playbackFallbackInProgress = false
            if (restoredIndex in currentChannels.indices) {
                playChannelAt(
                    position = restoredIndex,
                    fullscreenIfSame = false,
                    saveAsLast = true
                )
            }
        }, 700)
    }

    /**
     * Looks in the shown list first, then in the whole catalogue, since the shown list may be a
     * category or search that no longer contains the channel.
     */
    private fun currentPlayingChannel(): LiveChannel? {
        val key = currentPlayingChannelKey ?: return null
        return currentChannels.firstOrNull { channelKey(it) == key }
            ?: allChannels.firstOrNull { channelKey(it) == key }
    }

    // Shows each kind of recovery notice at most once per channel.
    private fun showPlaybackRecoveryNotice(
        channelKey: String?,
        formatFallback: Boolean,
        message: String
    ) {
        // Without a playing channel there's nothing to attach the notice to.
        if (channelKey == null) return

        if (formatFallback) {
            if (formatFallbackNoticeChannelKey == channelKey) return
            formatFallbackNoticeChannelKey = channelKey
        } else {
            if (dnsFallbackNoticeChannelKey == channelKey) return
            dnsFallbackNoticeChannelKey = channelKey
        }

        playbackRecoveryToast?.cancel()
        playbackRecoveryToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also {
            it.show()
        }
    }

    private fun autoPlayPreferredChannel() {
        if (hasAutoPlayedInitialChannel || allChannels.isEmpty() || currentSearch.isNotBlank() || favoritesOnlyMode) return
        hasAutoPlayedInitialChannel = true

        // Computed once per activity and cached, because the process-wide set gives true only to
        // the first caller.
        val consumeOpenReset = firstNormalOpenForSession ?: consumeFirstNormalChannelOpen().also { firstNormalOpenForSession = it }
        // -1 never matches a channel, so a first open falls back to index 0.
        val targetStreamId = if (consumeOpenReset) -1 else getLivePrefs().getInt("last_stream_id", -1)
        val targetIndex = allChannels.indexOfFirst { it.stream_id == targetStreamId }
            .takeIf { it >= 0 }
            ?: 0

        val channel = allChannels.getOrNull(targetIndex) ?: return

        val categoryIndex = if (consumeOpenReset) {
            0
        } else {
            categories.indexOfFirst { it.category_id == channel.category_id }
                .takeIf { it >= 0 }
                ?: 0
        }
        selectedCategory = categoryIndex

        currentCategoryId = categories.getOrNull(categoryIndex)?.category_id ?: "all"
        txtTitle.text = CategoryDisplayText.repair(categories.getOrNull(categoryIndex)?.category_name ?: "TODOS")

        // If the category is locked or empty, the whole catalogue is used, so the target can still
        // be found.
        val visibleChannels = channelsForCategory(currentCategoryId).ifEmpty { allChannels }
        val visibleTarget = visibleChannels
            .indexOfFirst { channelKey(it) == channelKey(channel) }
            .takeIf { it >= 0 }
            ?: 0

        selectedChannel = visibleTarget
        showChannels(visibleChannels)

        categoryAdapter?.setSelectedPosition(categoryIndex, listCategories)
        listCategories.setSelection(categoryIndex)

        // The list selection is set after showChannels has updated the adapter, by posting to the
        // list.
        postToChannelBrowser {
            setChannelBrowserSelection(visibleTarget)
        }

        playChannelAt(visibleTarget, fullscreenIfSame = false, saveAsLast = false)
    }

    /**
     * 280 ms debounce: the several load completions that may each request auto-play collapse into
     * one run.
     */
    fun scheduleAutoPlayPreferredChannel() {
        playerFrame.removeCallbacks(autoPlayPreferredRunnable)
        playerFrame.postDelayed(autoPlayPreferredRunnable, 280L)
    }

    /**
     * Only channels with a stream id are saved, since auto-play looks channels up by stream id.
     */
    private fun saveLastChannel(channel: LiveChannel) {
        channel.stream_id?.let { streamId ->
            getLivePrefs().edit()
                .putInt("last_stream_id", streamId)
                .putString("last_channel_name", channel.name ?: "")
                .apply()
        }
    }

    /**
     * Switches between the fullscreen player and the three-panel layout. Fullscreen hides the side
     * panels and system bars and fills the screen; leaving restores the panels, a 220 dp player
     * (or the compact size), the mini player's focus style and the list focus on the playing
     * channel.
     */
    private fun toggleFullscreen() {
        val categoryPanel = findViewById<LinearLayout>(R.id.categoryPanel)
        val channelPanel = findViewById<LinearLayout>(R.id.channelPanel)
        val epgPanel = findViewById<LinearLayout>(R.id.epgPanel)

        // Immersive sticky keeps the bars hidden after a swipe briefly reveals them.
        if (!isFullscreen) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            categoryPanel.visibility = android.view.View.GONE
            channelPanel.visibility = android.view.View.GONE
            epgPanel.visibility = android.view.View.GONE

            playerPanel.layoutParams.width =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.layoutParams.height =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.setPadding(0, 0, 0, 0)

            playerFrame.layoutParams.width =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            playerFrame.layoutParams.height =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            playerFrame.setPadding(0, 0, 0, 0)
            playerFrame.setBackgroundColor(android.graphics.Color.BLACK)
            playerFrame.requestLayout()

            btnBackFullscreen.visibility = android.view.View.GONE
            isFullscreen = true
            showActiveChannelLabel()
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE

            categoryPanel.visibility = android.view.View.VISIBLE
            channelPanel.visibility = android.view.View.VISIBLE
            epgPanel.visibility = android.view.View.VISIBLE

            playerPanel.layoutParams.width = 0
            playerPanel.layoutParams.height =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.setPadding(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
            )

            playerFrame.layoutParams.width =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            // The compact adjustment runs after the 220 dp default so short screens keep their
            // smaller player.
            playerFrame.layoutParams.height = dpToPx(220)
            applyCompactMobileLiveLayoutIfNeeded()
            playerFrame.requestLayout()

            // The back button stays hidden in both states; back is handled by the key and
            // onBackPressed.
            btnBackFullscreen.visibility = android.view.View.GONE
            isFullscreen = false
            updateMiniPlayerFocus(playerFrame.hasFocus())
            showActiveChannelLabel()
            restoreCurrentPlayingChannelFocus()
        }
    }

    /**
     * In fullscreen the frame has no border or zoom. In the mini player a focused frame gets a 4
     * dp focus stroke and a 1.5 % zoom over 90 ms; the padding equals the stroke width so the
     * video isn't drawn under the border.
     */
    private fun updateMiniPlayerFocus(hasFocus: Boolean) {
        if (isFullscreen) {
            playerFrame.setPadding(0, 0, 0, 0)
            playerFrame.setBackgroundColor(Color.BLACK)
            playerFrame.scaleX = 1f
            playerFrame.scaleY = 1f
            return
        }

        val theme = GarbevanTheme.current(this)
        val strokeWidth = if (hasFocus) dpToPx(4) else dpToPx(1)

        playerFrame.background = GradientDrawable().apply {
            setColor(Color.BLACK)
            cornerRadius = dpToPx(5).toFloat()
            setStroke(
                strokeWidth,
                theme.color(if (hasFocus) theme.focus else theme.cardStroke)
            )
        }
        playerFrame.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth)
        playerFrame.animate()
            .scaleX(if (hasFocus) 1.015f else 1f)
            .scaleY(if (hasFocus) 1.015f else 1f)
            .setDuration(90)
            .start()
    }

    /**
     * Starts the selected channel if nothing is playing, then goes fullscreen only if a channel is
     * now playing, since playChannelAt can leave it unset, e.g. for a channel in maintenance.
     */
    private fun openCurrentChannelFullscreen() {
        if (currentPlayingChannelKey == null && selectedChannel in currentChannels.indices) {
            playChannelAt(selectedChannel, fullscreenIfSame = false, saveAsLast = true)
        }

        if (currentPlayingChannelKey != null && !isFullscreen) {
            toggleFullscreen()
        }
    }

    /**
     * Index of the playing channel in the list when present, else the current selection if still
     * in range, else 0; -1 only for an empty list.
     */
    private fun preferredChannelIndex(channels: List<LiveChannel>): Int {
        if (channels.isEmpty()) return -1

        val playingKey = currentPlayingChannelKey
        if (playingKey != null) {
            val playingIndex = channels.indexOfFirst { channelKey(it) == playingKey }
            if (playingIndex >= 0) return playingIndex
        }

        return selectedChannel.takeIf { it in channels.indices } ?: 0
    }

    /**
     * Puts the lists back on the playing channel after leaving fullscreen, switching to the
     * channel's own category when the shown one doesn't contain it. Nothing changes if the channel
     * isn't found there either.
     */
    private fun restoreCurrentPlayingChannelFocus() {
        val playingKey = currentPlayingChannelKey ?: return
        var categoryIndex = selectedCategory
        var channels = channelsForCategory(currentCategoryId)

        // The playing channel is not in the shown category: switch to the category that holds it.
        if (channels.none { channelKey(it) == playingKey }) {
            val playingChannel = allChannels.firstOrNull { channelKey(it) == playingKey }
            val playingCategoryIndex = categories.indexOfFirst { it.category_id == playingChannel?.category_id }

            if (playingCategoryIndex >= 0) {
                selectedCategory = playingCategoryIndex
                currentCategoryId = categories[playingCategoryIndex].category_id ?: "all"
                channels = channelsForCategory(currentCategoryId)
                categoryIndex = playingCategoryIndex
            }
        }

        val index = channels.indexOfFirst { channelKey(it) == playingKey }
        if (index < 0) return

        selectedCategory = categoryIndex
        selectedChannel = index
        categoryAdapter?.setSelectedPosition(categoryIndex, listCategories)
        txtTitle.text = CategoryDisplayText.repair(categories.getOrNull(categoryIndex)?.category_name ?: "TODOS")
        showChannels(channels)
        restoreChannelFocus()
    }

    /**
     * Posted so focus and selection are applied after the list has taken the new adapter data.
     */
    fun restoreChannelFocus() {
        if (selectedChannel in currentChannels.indices) {
            val safePosition = selectedChannel
            postToChannelBrowser {
                requestChannelBrowserFocus()
                setChannelBrowserSelection(safePosition)
            }
        }
    }

    private fun channelBrowserHasFocus(): Boolean =
        ::listChannels.isInitialized && listChannels.hasFocus()

    private fun postToChannelBrowser(action: () -> Unit) {
        listChannels.post { action() }
    }

    private fun requestChannelBrowserFocus() {
        listChannels.requestFocus()
    }

    private fun setChannelBrowserSelection(position: Int) {
        listChannels.setSelection(position)
        channelAdapter?.setSelectedPosition(position, listChannels)
    }

    /**
     * Arms the return to fullscreen only in the normal layout, with the channel list focused and a
     * channel playing; each call restarts the 10 s wait.
     */
    private fun scheduleReturnToCurrentChannelFullscreen() {
        if (isFullscreen) return
        if (!::listChannels.isInitialized) return
        if (!listChannels.hasFocus()) return
        if (currentPlayingChannelKey == null) return

        returnFullscreenRunnable?.let { channelIdleHandler.removeCallbacks(it) }

        // The conditions are checked again when the timer fires, since the user may have left the
        // list meanwhile.
        returnFullscreenRunnable = Runnable {
            if (!isFullscreen && listChannels.hasFocus() && currentPlayingChannelKey != null) {
                restoreCurrentPlayingChannelFocus()
                toggleFullscreen()
            }
        }

        channelIdleHandler.postDelayed(
            returnFullscreenRunnable!!,
            CHANNEL_IDLE_FULLSCREEN_DELAY_MS
        )
    }

    /**
     * Used when focus moves to the mini player, so it doesn't jump to fullscreen on its own.
     */
    private fun cancelReturnToCurrentChannelFullscreen() {
        returnFullscreenRunnable?.let { channelIdleHandler.removeCallbacks(it) }
        returnFullscreenRunnable = null
    }

    /**
     * Shows the guide for a highlighted channel: cached listings appear at once; otherwise
     * placeholders appear and the request waits 220 ms, so scrolling quickly through the list
     * doesn't send a request per row.
     */
    private fun previewChannelGuide(position: Int) {
        if (position !in currentChannels.indices) return

        val channel = currentChannels[position]
        val streamId = channel.stream_id

        // The pending request is cancelled and the token bumped, so a response for the previous
        // row doesn't match anymore.
        epgPreviewRunnable?.let { epgPreviewHandler.removeCallbacks(it) }
        epgRequestToken++

        val cached = streamId?.let { epgCache[it] }
        if (cached != null) {
            applyEpgListings(channel, cached)
            return
        }

        txtNow.text = "EPG carregando..."
        txtNext.text = "Próximo programa"
        txtSynopsis.text = channel.name?.let { "Sinopse: $it. Aguardando grade do servidor." } ?: "Sinopse indisponível"

        // Stored so the next highlight can cancel this request before it is sent.
        epgPreviewRunnable = Runnable {
            loadShortEpg(channel)
        }
        epgPreviewHandler.postDelayed(epgPreviewRunnable!!, 220L)
    }

    /**
     * Requests two listings (now and next) for the stream; a channel without a stream id gets the
     * "no guide" text. The new token lets ShortEpgCallback compare against later requests.
     */
    private fun loadShortEpg(channel: LiveChannel) {
        val streamId = channel.stream_id
        if (streamId == null) {
            applyEpgListings(channel, emptyList())
            return
        }

        val cached = epgCache[streamId]
        if (cached != null) {
            applyEpgListings(channel, cached)
            return
        }

        val data = getLoginData() ?: return
        // Pre-increment gives this request a token that no earlier request holds.
        val requestToken = ++epgRequestToken

        val api = RetrofitClient.create(data.baseUrl)
        api.getShortEpg(data.username, data.password, streamId, 2)
            .enqueue(ShortEpgCallback(requestToken, this, streamId, channel))
    }

    /**
     * Item 0 is the current programme and item 1 the next; titles and the synopsis may arrive in
     * Base64 and are decoded if they look encoded. Empty parts are dropped from the joined lines.
     */
    internal fun applyEpgListings(channel: LiveChannel, listings: List<EpgListing>) {
        val current = listings.getOrNull(0)
        val next = listings.getOrNull(1)

        if (current == null) {
            txtNow.text = "EPG aguardando servidor"
            txtNext.text = "Programação indisponível"
            txtSynopsis.text = channel.name?.let { "Sinopse: $it. O servidor não enviou EPG para este canal." } ?: "Sinopse indisponível"
            return
        }

        // A blank title falls back to the channel name, then to a generic label.
        val nowTitle = decodeMaybeBase64(current.title).ifBlank { channel.name ?: "Programa atual" }
        val nextTitle = decodeMaybeBase64(next?.title).ifBlank { "Próximo programa indisponível" }
        val nowTime = epgTimeRange(current)
        val nextTime = next?.let { epgTimeRange(it) }.orEmpty()
        val rawSynopsis = decodeMaybeBase64(current.description)
        val synopsis = if (rawSynopsis.isBlank()) {
            "Sinopse indisponível"
        } else {
            "Sinopse: $rawSynopsis"
        }

        // Blank times are filtered out, so "Agora: X" appears without a dangling separator.
        txtNow.text = listOf("Agora: $nowTitle", nowTime).filter { it.isNotBlank() }.joinToString("  ")
        txtNext.text = listOf("Depois: $nextTitle", nextTime).filter { it.isNotBlank() }.joinToString("  ")
        txtSynopsis.text = synopsis
    }

    /**
     * Joins start and end clocks, e.g. "20:00" and "21:00" give "20:00-21:00"; a missing start
     * gives "" and a missing end gives just the start.
     */
    private fun epgTimeRange(item: EpgListing): String {
        val start = epgClock(item.start, item.start_timestamp)
        val end = epgClock(item.end, item.stop_timestamp)
        return when {
            start.isNotBlank() && end.isNotBlank() -> "$start-$end"
            start.isBlank() -> ""
            else -> start
        }
    }

    /**
     * Prefers the text form, then the Unix timestamp in seconds formatted as HH:mm in the device
     * time zone; an unparsable timestamp gives "".
     */
    private fun epgClock(text: String?, timestamp: String?): String {
        // Text of 16 or more characters is read as "yyyy-MM-dd HH:mm…", so characters 11 to 15 are
        // the HH:mm part.
        if (text != null && text.length >= 16) return text.substring(11, 16)
        val time = timestamp?.toLongOrNull() ?: return ""
        return try {
            SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(time * 1000L))
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Returns the decoded text only when the value looks like Base64 and decodes to mostly
     * readable UTF-8; otherwise the trimmed original is returned.
     */
    private fun decodeMaybeBase64(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""

        val cleaned = raw.replace("\n", "").replace("\r", "")
        // Requires length ≥ 8 in steps of 4, only Base64 characters with at most two "=" at the
        // end, and a padding, "+" or "/" character or more than 16 characters; so the plain word
        // "Esportes" (8 letters, none of those) stays as written.
        val looksBase64 = cleaned.length >= 8 &&
            cleaned.length % 4 == 0 &&
            cleaned.matches(Regex("^[A-Za-z0-9+/]+={0,2}$")) &&
            (cleaned.contains("=") || cleaned.contains("+") || cleaned.contains("/") || cleaned.length > 16)

        if (!looksBase64) return raw

        return try {
            val decoded = String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8).trim()
            if (decoded.isBlank()) raw else {
                val readableChars = decoded.count { !it.isISOControl() }
                // At least 85 % of the characters must be non-control, rounded down; e.g. a
                // 20-character result needs 17.
                val mostlyReadable = readableChars >= (decoded.length * 0.85).toInt()
                if (mostlyReadable) decoded else raw
            }
        } catch (_: Throwable) {
            raw
        }
    }

    /**
     * Re-reads preferences on each access, so a server switch is seen immediately; a failed read
     * shows a toast like getLoginData.
     */
    internal val loginData: LoginData? get() = getLoginData()

    /**
     * Builds login data for the selected server from its per-server preference keys
     * ("<server>_user", "_pass", "_url"); a missing value shows a toast and returns null.
     */
    private fun getLoginData(): LoginData? {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)

        val server = ServerRegistry.normalizeServerName(
            prefs.getString("server", "SUPER 4K") ?: ""
        )

        val user = prefs.getString("${server}_user", "") ?: ""
        val pass = prefs.getString("${server}_pass", "") ?: ""
        val panelUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", "") ?: "")

        if (user.isBlank() || pass.isBlank() || panelUrl.isBlank()) {
            showToast("Login invalido")
            return null
        }

        return LoginData(server, panelUrl, user, pass)
    }

    /**
     * Label with the channel number when known, e.g. number 7 and name "Globo" give "7  Globo"; a
     * missing name becomes "Canal".
     */
    private fun activeChannelLabel(channel: LiveChannel): String {
        val number = channelNumberMap[channelKey(channel)]
        val name = channel.name ?: "Canal"
        return if (number != null) "$number  $name" else name
    }

    /**
     * The label stays visible in the list layout and hides after 3 s in fullscreen; a new call
     * cancels the old hide.
     */
    private fun showActiveChannelLabel() {
        hideActiveChannelRunnable?.let { activeChannelHandler.removeCallbacks(it) }

        txtActiveChannel.visibility = TextView.VISIBLE

        // Em tela cheia, o canal atual fica na borda apenas por pouco tempo.
        // Em modo normal/listas, ele permanece visível.
        if (isFullscreen) {
            hideActiveChannelRunnable = Runnable {
                txtActiveChannel.visibility = TextView.GONE
            }

            activeChannelHandler.postDelayed(
                hideActiveChannelRunnable!!,
                3000L
            )
        }
    }

    private fun isAdultText(text: String): Boolean {
        return ContentAudienceFilter.isExplicitAdult(text)
    }

    /**
     * In hot mode only content that ContentAudienceFilter accepts as hot is kept; in other modes
     * explicit adult content is removed based on the channel name and group title.
     */
    internal fun shouldKeepChannelForMode(channel: LiveChannel, groupTitle: String?): Boolean {
        val name = channel.name.orEmpty()
        return if (hotMode) {
            ContentAudienceFilter.isHotContent(name, groupTitle.orEmpty())
        } else {
            !ContentAudienceFilter.isExplicitAdult("$name $groupTitle")
        }
    }

    /**
     * Stream id when present, else the lowercased trimmed name: id 42 gives "id:42", a null id
     * with name " ESPN " gives "name:espn". Favourites, numbering and de-duplication all use this
     * key.
     */
    internal fun channelKey(channel: LiveChannel): String {
        channel.stream_id?.let { return "id:" + it }
        val name = channel.name.orEmpty().lowercase(Locale.ROOT).trim()
        return "name:" + name
    }

    /**
     * Numbers follow allChannels order starting at 1, so re-sorting or filtering the catalogue
     * renumbers channels.
     */
    internal fun updateChannelNumberMap() {
        channelNumberMap = allChannels.mapIndexed { index, channel ->
            channelKey(channel) to (index + 1)
        }.toMap()
    }

    /**
     * Sort key used for the combined lists: the name lowercased with the root locale and trimmed.
     */
    internal fun normalizedChannelName(channel: LiveChannel): String {
        return channel.name
            .orEmpty()
            .lowercase(Locale.ROOT)
            .trim()
    }

    /**
     * Only favourites that are visible in the current mode are listed, so a favourite from a
     * locked category or another audience doesn't appear.
     */
    internal fun favoriteChannels(): List<LiveChannel> {
        val favoriteKeys = favoriteChannelKeys()
        if (favoriteKeys.isEmpty()) return emptyList()

        return visibleChannelsForCurrentMode().filter {
            favoriteKeys.contains(channelKey(it))
        }
    }

    /**
     * Computed on demand from the visible channels and cached until refreshNormalVisibleChannels
     * or a reload clears it.
     */
    private fun essentialChannels(): List<LiveChannel> {
        // An empty cache means not computed yet, so an empty result is recomputed on each call.
        if (essentialChannelsCache.isNotEmpty()) return essentialChannelsCache

        val result = visibleChannelsForCurrentMode()
            .filter { isEssentialChannel(it.name.orEmpty()) }

        essentialChannelsCache = result
        return result
    }

    /**
     * Kids and hot catalogues are already filtered for their audience; normal mode uses the
     * parental-gated list.
     */
    internal fun visibleChannelsForCurrentMode(): List<LiveChannel> {
        return if (kidsMode || hotMode) allChannels else normalVisibleChannels
    }

    /**
     * Recomputes the gated list from the server categories the parental policy allows and clears
     * the essentials cache that was derived from it; call it after unlocking a category or
     * changing allChannels.
     */
    fun refreshNormalVisibleChannels() {
        if (kidsMode || hotMode) {
            normalVisibleChannels = allChannels
            return
        }

        val allowedNormalCategories = categories
            .drop(3)
            .filter { category ->
                ParentalCategoryPolicy.canShowContent(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id)
            }
            .map(Category::category_id)
            .toHashSet()

        normalVisibleChannels = allChannels.filter { channel ->
            val categoryId = channel.category_id
            categoryId.isNullOrBlank() || categoryId in allowedNormalCategories
        }

        essentialChannelsCache = emptyList()
    }

    /**
     * Counts of size two or less mean the ESSENCIAIS slot doesn't exist, as in favourites-only
     * mode.
     */
    fun scheduleEssentialChannelsIndex() {
        // Essentials are indexed off the main thread; results from an older
        // generation are discarded when they arrive. After onDestroy the executor is shut down.
        if (kidsMode || hotMode || favoritesOnlyMode || categoryCounts.size <= 2 || liveIndexExecutor.isShutdown) return

        // The list reference is read on the main thread before the job starts; the background job
        // only filters it.
        val source = normalVisibleChannels
        val generation = ++essentialIndexGeneration

        liveIndexExecutor.execute {
            val essentials = source.filter { channel ->
                isEssentialChannel(channel.name.orEmpty())
            }

            // The result is applied on the UI thread, and only if no newer job was started and the
            // activity is still alive; if essentials are on screen the list is refreshed.
            runOnUiThread {
                if (
                    generation != essentialIndexGeneration ||
                    isFinishing ||
                    isDestroyed
                ) {
                    return@runOnUiThread
                }

                essentialChannelsCache = essentials

                if (categoryCounts.size > 2) {
                    categoryCounts[2] = essentials.size
                    updateCategoryAdapter()
                }

                if (currentCategoryId == "virtual_essentials") {
                    scheduleChannelSearch()
                }
            }
        }
    }

    /**
     * Delegates the essentials match to LiveEssentialFilter.
     */
    private fun isEssentialChannel(name: String): Boolean {
        return LiveEssentialFilter.matches(name)
    }

    private fun normalizeSearchText(text: String): String {
        return text.lowercase()
            .replace("\u00c3\u0192\u00c2\u00a7", "c")
            .replace("\u00c3\u00a7", "c")
            .replace("\u00e7", "c")
            .replace("\u00c3\u00a3", "a")
            .replace("\u00e3", "a")
            .replace("\u00c3\u00a1", "a")
            .replace("\u00e1", "a")
            .replace("\u00c3\u00a0", "a")
            .replace("\u00e0", "a")
            .replace("\u00c3\u00a2", "a")
            .replace("\u00e2", "a")
            .replace("\u00c3\u00a9", "e")
            .replace("\u00e9", "e")
            .replace("\u00c3\u00aa", "e")
            .replace("\u00ea", "e")
            .replace("\u00c3\u00ad", "i")
            .replace("\u00ed", "i")
            .replace("\u00c3\u00b3", "o")
            .replace("\u00f3", "o")
            .replace("\u00c3\u00b4", "o")
            .replace("\u00f4", "o")
            .replace("\u00c3\u00b5", "o")
            .replace("\u00f5", "o")
            .replace("\u00c3\u00ba", "u")
            .replace("\u00fa", "u")
    }

    /**
     * Collects keys stored as "fav:<channel key>" whose value is true; toggling off writes false,
     * so those entries are excluded here, e.g. "fav:id:42" = true yields "id:42".
     */
    private fun favoriteChannelKeys(): Set<String> {
        return getSharedPreferences(FAVORITES_PREFS, MODE_PRIVATE)
            .all
            .filterValues { it == true }
            .keys
            .mapNotNull { key ->
                key.removePrefix("fav:").takeIf { key.startsWith("fav:") }
            }
            .toSet()
    }

    /**
     * Position-based entry point used by long clicks; out-of-range positions are ignored.
     */
    private fun toggleFavoriteChannel(position: Int) {
        if (position !in currentChannels.indices) return
        toggleFavoriteChannel(currentChannels[position])
    }

    /**
     * Flips the stored boolean for the channel key, then refreshes counts and the shown list so a
     * FAVORITOS view drops or adds the row at once.
     */
    private fun toggleFavoriteChannel(channel: LiveChannel) {
        val key = channelKey(channel)
        val prefs = getSharedPreferences(FAVORITES_PREFS, MODE_PRIVATE)
        // The current value decides the direction: true means the channel is being removed.
        val removing = prefs.getBoolean("fav:$key", false)

        prefs.edit()
            .putBoolean("fav:$key", !removing)
            .apply()

        refreshFavoriteCategory()
        Toast.makeText(this, if (removing) "Removido dos favoritos" else "Salvo nos favoritos", Toast.LENGTH_SHORT).show()
    }

    /**
     * Re-applies the filter after updating the count, so a FAVORITOS view reflects the change.
     */
    private fun refreshFavoriteCategory() {
        // Favourites-only mode lists FAVORITOS alone, in slot 0.
        if (favoritesOnlyMode && categoryCounts.isNotEmpty()) {
            categoryCounts[0] = favoriteChannels().size
        } else if (categoryCounts.size > 1) {
            categoryCounts[1] = favoriteChannels().size
        }

        updateCategoryAdapter()
        applyCurrentChannelFilter()
    }

    private fun showToast(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * Kids mode only: keeps channels that ContentAudienceFilter sees as kids content and, when
     * launch keywords exist, that also match a keyword or look like anime. Category names are
     * looked up from categories, so they must be set before this runs.
     */
    fun applyKidsChannelFilterIfNeeded() {
        if (!kidsMode) return
        val categoryNameById = categories.associate { it.category_id to it.category_name }

        allChannels = allChannels.filter { channel ->
            val channelName = channel.name.orEmpty()
            val categoryName = categoryNameById[channel.category_id].orEmpty()
            val text = lowercaseWithoutAccents("$channelName $categoryName")
            val isKids = ContentAudienceFilter.isKidsContent(
                title = channelName,
                categoryName = categoryName,
                includeTerms = kidsKeywords
            )

            // With no keywords, the kids check alone decides.
            isKids && (kidsKeywords.isEmpty() || kidsKeywords.any { text.contains(it) } || ContentAudienceFilter.isAnime(text))
        }

        txtTitle.text = "CANAIS KIDS"
    }

    /**
     * Hot mode only: keeps hot content that also matches the launch keywords, if any were given;
     * category names come from categories, which must be set first.
     */
    fun applyHotChannelFilterIfNeeded() {
        if (!hotMode) return
        val categoryNameById = categories.associate { it.category_id to it.category_name }

        allChannels = allChannels.filter { channel ->
            val channelName = channel.name.orEmpty()
            val categoryName = categoryNameById[channel.category_id].orEmpty()
            val text = "$channelName $categoryName"
            ContentAudienceFilter.isHotContent(channelName, categoryName) && matchesHotKeywords(text)
        }

        txtTitle.text = "CANAIS HOT +18"
    }

    /**
     * Kids/hot mode only: rebuilds categories as one combined entry plus the gated server
     * categories that still have channels (kids mode also requires a kids category name), sorted
     * by accent-free name, and fills counts and categoryChannels from allChannels.
     */
    fun rebuildSpecialCategoriesIfNeeded(sourceCategories: List<Category>) {
        if (!kidsMode && !hotMode) return

        val channelsByCategoryId = allChannels
            .groupBy { it.category_id.orEmpty() }

        // Categories without any channel left after filtering are dropped, so the list doesn't
        // show empty entries.
        val availableCategories = ParentalCategoryPolicy
            .visibleServerCategories(this, ParentalCategoryPolicy.ContentType.LIVE, sourceCategories)
            .filter { category ->
                category.category_id in channelsByCategoryId &&
                    (!kidsMode || isKidsCategoryName(category.category_name))
            }
            .sortedBy { lowercaseWithoutAccents(it.category_name) }

        val title = if (kidsMode) "KIDS" else "HOT +18"
        // Server categories start at position 1 here, unlike normal mode.
        categories = listOf(Category("all", title)) + availableCategories
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { 0 }
        categoryCounts[0] = allChannels.size

        availableCategories.forEachIndexed { index, category ->
            categoryCounts[index + 1] =
                channelsByCategoryId[category.category_id]
                    .orEmpty()
                    .size
        }

        categoryChannels.clear()
        availableCategories.forEach { category ->
            categoryChannels[category.category_id] =
                channelsByCategoryId[category.category_id]
                    .orEmpty()
        }
    }

    /**
     * Favourites-only mode reduces the screen to one FAVORITOS category holding the visible
     * favourites and selects its first row, or none when there are none.
     */
    fun applyFavoritesOnlyIfNeeded() {
        if (!favoritesOnlyMode) return

        val favorites = favoriteChannels()
        categories = listOf(Category(VIRTUAL_FAVORITES_ID, "FAVORITOS"))
        categoryNames = listOf("FAVORITOS")
        categoryCounts = mutableListOf(favorites.size)
        categoryChannels.clear()
        categoryChannels[VIRTUAL_FAVORITES_ID] = favorites
        selectedCategory = 0
        currentCategoryId = VIRTUAL_FAVORITES_ID
        selectedChannel = if (favorites.isEmpty()) -1 else 0
        currentChannels = favorites
        txtTitle.text = "FAVORITOS"
    }

    /**
     * Judges a category by name alone, with the launch keywords as extra include terms.
     */
    fun isKidsCategoryName(name: String?): Boolean {
        return ContentAudienceFilter.isKidsContent(
            title = "",
            categoryName = name.orEmpty(),
            includeTerms = kidsKeywords
        )
    }

    /**
     * Decomposes accents and removes the marks, then matches whole words, e.g. "Rádios FM" gives
     * the words "radios" and "fm" and matches, while "Radiohead" doesn't.
     */
    private fun isRadioCategoryName(name: String?): Boolean {
        val text = Normalizer.normalize(name.orEmpty(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
        val words = text.split(Regex("[^a-z0-9]+"))

        return words.any { it == "radio" || it == "radios" }
    }

    /**
     * No keywords means no extra restriction.
     */
    private fun matchesHotKeywords(text: String): Boolean {
        if (hotKeywords.isEmpty()) return true
        val normalized = lowercaseWithoutAccents(text)
        return hotKeywords.any { normalized.contains(it) }
    }

    /**
     * Lowercases with the root locale and replaces only the listed Portuguese accented letters,
     * e.g. "São Paulo" becomes "sao paulo"; other accented letters stay as they are.
     */
    internal fun lowercaseWithoutAccents(value: String): String = value.lowercase(Locale.ROOT)
        .replace("ç", "c").replace("ã", "a").replace("á", "a").replace("à", "a")
        .replace("â", "a").replace("é", "e").replace("ê", "e").replace("í", "i")
        .replace("ó", "o").replace("ô", "o").replace("õ", "o").replace("ú", "u")

    /**
     * Multiplies by the display density and truncates, e.g. 3 dp at density 1.5 gives 4 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * In picture-in-picture the stream keeps playing; otherwise a recording is stopped without a
     * toast and the player pauses.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode) return
        if (LiveStreamRecording.isRecording()) stopLiveRecording(false)
        player?.pause()
    }

    /**
     * Leaving by Home tries automatic picture-in-picture; enterLivePictureInPicture limits this to
     * the mobile home layout.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterLivePictureInPicture(fromUserAction = false)
    }

    /**
     * Entering PiP hides the overlays. Leaving it restores the maintenance notice or the channel
     * label and, if PiP really happened, resumes playback with the screen kept on.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Sticky: once true it stays set until the window is restored from PiP, so onStop can tell
        // that PiP was used.
        wasInPictureInPicture = wasInPictureInPicture || isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            btnLivePip.visibility = View.GONE
            txtActiveChannel.visibility = View.GONE
            txtLiveMaintenance.visibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnLivePip.visibility = View.GONE
            // The notice matches the state: a channel that failed for good shows maintenance
            // again, otherwise its label.
            if (finalizedPlaybackFailureKey == currentPlayingChannelKey) showChannelMaintenance() else showActiveChannelLabel()
            if (wasInPictureInPicture) {
                wasInPictureInPicture = false
                setLivePlaybackKeepScreenOn(true)
                player?.play()
            }
        }
    }

    /**
     * Closing the PiP window stops the activity while the flag is still set, and the live session
     * ends.
     */
    override fun onStop() {
        super.onStop()
        setLivePlaybackKeepScreenOn(false)
        if (wasInPictureInPicture) {
            // After picture-in-picture the stopped activity ends the live session.
            stopAndReleaseLivePlayer()
            finish()
        }
    }

    /**
     * With nothing playing, auto-play is re-armed (normal browsing only); otherwise the paused
     * player resumes.
     */
    override fun onResume() {
        super.onResume()
        btnRecord?.let { styleRecordButton(it.hasFocus()) }
        // Auto-play is allowed again so returning to the screen restarts a channel.
        if (currentPlayingChannelKey == null && allChannels.isNotEmpty()) {
            // Nothing is playing: let the preferred channel auto-play again.
            hasAutoPlayedInitialChannel = false
            if (!kidsMode && !hotMode && currentSearch.isBlank() && !favoritesOnlyMode) scheduleAutoPlayPreferredChannel()
        } else {
            player?.play()
        }
    }

    /**
     * Stops recording, cancels every pending runnable, invalidates background and audience
     * generations, stops the index thread and releases cast and player, so no late callback
     * touches destroyed views.
     */
    override fun onDestroy() {
        stopLiveRecording(false)
        super.onDestroy()
        channelSearchRunnable?.let { channelSearchHandler.removeCallbacks(it) }
        // Bumping both generations makes results that arrive after this point do nothing.
        essentialIndexGeneration++
        audienceCategoryLoadGeneration++
        liveIndexExecutor.shutdownNow()
        castManager?.release()
        hideActiveChannelRunnable?.let { activeChannelHandler.removeCallbacks(it) }
        epgPreviewRunnable?.let { epgPreviewHandler.removeCallbacks(it) }
        playbackHealthRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        playbackRecoveryToast?.cancel()
        playbackOfferRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        playbackStabilityRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        playbackStallRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        playbackRecoveryRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        returnFullscreenRunnable?.let { channelIdleHandler.removeCallbacks(it) }
        playerFrame.removeCallbacks(autoPlayPreferredRunnable)
        activeChannelHandler.removeCallbacks(autoHideLivePipRunnable)
        stopAndReleaseLivePlayer()
    }

    /**
     * Back leaves fullscreen first, then clears an active search and returns focus to the
     * categories, and only then closes the screen.
     */
    override fun onBackPressed() {
        if (isFullscreen) {
            toggleFullscreen()
        } else if (currentSearch.isNotBlank() || editChannelSearch.hasFocus()) {
            currentSearch = ""
            editChannelSearch.setText("")
            editChannelSearch.clearFocus()
            focusSelectedCategory()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Enters 16:9 picture-in-picture from fullscreen. Automatic entry needs API 26 and the mobile
     * home layout; a user request on a screen with nothing playing still tries. A refusal or
     * exception shows a toast only for user requests.
     */
    private fun enterLivePictureInPicture(fromUserAction: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Automatic entry from onUserLeaveHint is limited to the mobile home layout.
        if (!fromUserAction && !MobileHomeActivity.shouldUseMobileHome(this)) return
        if (isFinishing || isInPictureInPictureMode) return
        if (currentPlayingChannelKey == null && selectedChannel in currentChannels.indices) {
            playChannelAt(selectedChannel, fullscreenIfSame = false, saveAsLast = true)
        }
        // Automatic entry needs a playing channel; a button press may still enter.
        if (currentPlayingChannelKey == null && !fromUserAction) return
        try {
            if (!isFullscreen) toggleFullscreen()
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
            // From API 31, auto-enter lets the system switch to PiP on its own when the user
            // leaves.
            if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(true)
            if (!enterPictureInPictureMode(builder.build()) && fromUserAction) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        } catch (error: Throwable) {
            if (fromUserAction) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shows PiP (and on mobile home also cast) for PIP_BUTTON_AUTO_HIDE_MS; repeated touches
     * restart the timer.
     */
    private fun showLivePipTemporary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isInPictureInPictureMode) return
        btnLivePip.visibility = View.VISIBLE
        if (MobileHomeActivity.shouldUseMobileHome(this)) btnLiveCast.visibility = View.VISIBLE
        activeChannelHandler.removeCallbacks(autoHideLivePipRunnable)
        activeChannelHandler.postDelayed(autoHideLivePipRunnable, PIP_BUTTON_AUTO_HIDE_MS)
    }

    /**
     * Uses the cast manager first; if it doesn't take the URL, offers a chooser of apps that can
     * open it as video.
     */
    private fun castCurrentLiveMedia() {
        val url = currentStreamUrl
        // Nothing happens without a stream URL, and nothing more when the cast manager accepted
        // the media.
        if (url.isNullOrBlank() || castManager?.cast(url, currentLiveCastTitle(), true) == true) return
        val shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setDataAndType(Uri.parse(url), "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(Intent.createChooser(shareIntent, "Transmitir mídia"))
        } catch (error: Throwable) {
            if (error is ActivityNotFoundException) Toast.makeText(this, "Instale um app compatível com Cast/DLNA para transmitir esta mídia", Toast.LENGTH_LONG).show() else Toast.makeText(this, "Cast de mídia indisponível neste aparelho", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Title from the selected row, else the label text, else a fixed app name.
     */
    private fun currentLiveCastTitle(): String = currentChannels.getOrNull(selectedChannel)?.name ?: txtActiveChannel.text?.toString() ?: "Garbevan Ultimate"

    /**
     * Full teardown used when leaving: screen-on is dropped and the player released.
     */
    private fun stopAndReleaseLivePlayer() {
        setLivePlaybackKeepScreenOn(false)
        releaseLivePlayerInstance()
    }

    /**
     * The field is cleared before stop and release, so the listener's instance check ignores the
     * events these calls produce; the profile id is reset so the next initializeLivePlayer builds
     * a new player.
     */
    private fun releaseLivePlayerInstance() {
        val oldPlayer = player
        player = null
        activePlaybackProfileId = ""
        playerView?.player = null
        oldPlayer?.stop()
        oldPlayer?.release()
    }

    /**
     * Keeps the screen awake only while playing.
     */
    private fun setLivePlaybackKeepScreenOn(active: Boolean) {
        if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Marks the playing channel and the active category in both adapters.
     */
    private fun syncActiveChannelMarkers() {
        channelAdapter?.setActiveChannelKey(currentPlayingChannelKey, listChannels)
        categoryAdapter?.setActivePosition(selectedCategory, listCategories)
    }

    /**
     * True only the first time a normal session (per login cacheKey) opens in this process;
     * special modes, searches, direct opens or an initial category count as not first. The add
     * under the lock returns true only when the key is new.
     */
    private fun consumeFirstNormalChannelOpen(): Boolean {
        if (kidsMode || hotMode || favoritesOnlyMode || currentSearch.isNotBlank() || directOpenQuery.isNotBlank() || initialCategoryName.isNotBlank()) return false
        val loginData = getLoginData() ?: return false
        return synchronized(openedNormalChannelSessions) { openedNormalChannelSessions.add(loginData.cacheKey) }
    }

    /**
     * Same user agent for playback and for the profile key, so a user agent change rebuilds the
     * player.
     */
    private fun streamUserAgent(): String = GarbevanStreamCompat.userAgent(this)

    private fun streamFormatPreference(): String = if (GarbevanStreamCompat.liveExtension(this) == "m3u8") "M3U8/HLS" else "TS"
}
