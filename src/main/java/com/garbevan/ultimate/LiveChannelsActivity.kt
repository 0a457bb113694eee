package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewStub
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
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.EpgListing
import com.garbevan.ultimate.network.LiveChannel
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

class LiveChannelsActivity : GarbevanActivity() {

    companion object {
        private const val ADAPTIVE_REBUFFER_LIMIT = 2
        private const val ADAPTIVE_REBUFFER_WINDOW_MS = 60000L
        private const val ADAPTIVE_STABLE_RESET_MS = 300000L
        private const val ALL_CATEGORY_ID = "all"
        private const val ALL_STREAMS_CATEGORY_ID = "0"
        private const val CHANNEL_IDLE_FULLSCREEN_DELAY_MS = 10000L
        private const val ESSENTIALS_CATEGORY_ID = "virtual_essentials"
        private const val FAVORITES_CATEGORY_ID = "virtual_favorites"
        private const val FAVORITE_KEY_PREFIX = "fav:"
        private const val KEY_LAST_CHANNEL_NAME = "last_channel_name"
        private const val KEY_LAST_STREAM_ID = "last_stream_id"
        private const val LIVE_FAVORITES_PREFS = "garbevan_live_favorites_v3"
        /**
         * Negative, so it cannot be confused with a real channel count.
         */
        private const val LOADING_COUNT = -1
        private const val MIN_SEARCH_CHARACTERS = 3
        private const val PIP_BUTTON_AUTO_HIDE_MS = 4000L
        private const val PLAYBACK_RECOVERY_RESET_MS = 60000L
        private const val PLAYBACK_STALL_TIMEOUT_MS = 10000L
        private const val SAME_STREAM_RETRY_DELAY_MS = 650L
        private const val SAME_STREAM_RETRY_LIMIT = 1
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
        /**
         * Strict channel matching uses every strict category term plus character names.
         */
        private val KIDS_STRICT_CHANNEL_FILTERS = KIDS_STRICT_CATEGORY_FILTERS + listOf(
            "tom e jerry", "mickey", "peppa", "patrulha", "bob esponja", "galinha pintadinha", "looney", "ben 10",
            "homem aranha", "pokemon"
        )
        private val ESSENTIAL_NETWORKS = listOf("globo", "sbt", "record", "band")
        /**
         * Entries carry their own spaces, so as substrings " es" only matches after a space and
         * not inside a word. "bh " needs a space after it instead.
         */
        private val ESSENTIAL_STATES = listOf(
            " rj", " rio", "rio de janeiro", " sp", " sao paulo", "sao paulo", " s\u00e3o paulo", " mg", " minas",
            "minas gerais", " belo horizonte", "bh ", " es", " espirito santo", " esp\u00edrito santo", " vitoria",
            " vit\u00f3ria"
        )
        private val ESSENTIAL_QUALITIES = listOf(" hd", " sd", "-hd", "-sd", " hd ", " sd ")
        /**
         * Needed because " full hd" contains " hd" and would otherwise pass the quality check. "
         * fhd" does not contain " hd", but is still listed to be excluded.
         */
        private val ESSENTIAL_EXCLUDED_QUALITIES = listOf(" fhd", " full hd", " 4k", " uhd", " hevc", " h265", " h.265")

        /**
         * Session keys have the form "<normalized server>:…", so this clears every session
         * recorded for that server. A blank name returns early and leaves the set unchanged.
         */
        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val normalized = ServerRegistry.normalizeServerName(serverName)
            if (normalized.isBlank()) return
            // The set lives in the companion and is shared by every instance of the activity, so
            // all access goes through its lock.
            synchronized(openedNormalChannelSessions) {
                openedNormalChannelSessions.removeAll { it.startsWith("$normalized:") }
            }
        }
    }

    private var adaptiveStableOverride = false
    internal var audienceCategoryLoadGeneration = 0
    private var awaitingChannelReady = false

    private var playerPanel: LinearLayout? = null
    private var playerFrame: FrameLayout? = null
    private var playerViewStub: ViewStub? = null
    private var playerView: PlayerView? = null
    private lateinit var btnLivePip: Button
    private lateinit var btnLiveCast: Button
    private var btnBackFullscreen: ImageButton? = null
    private var btnRecord: Button? = null
    private var castManager: GarbevanCastManager? = null
    private var player: ExoPlayer? = null

    internal var txtTitle: TextView? = null
    private var txtActiveChannel: TextView? = null
    private var txtLiveMaintenance: TextView? = null
    private var txtNow: TextView? = null
    private var txtNext: TextView? = null
    private var txtSynopsis: TextView? = null
    private var listCategories: ListView? = null
    private var listChannels: ListView? = null
    private var gridChannelCards: GridView? = null
    internal var editChannelSearch: EditText? = null

    private var currentChannelReachedReady = false
    private var currentPlayingChannelKey: String? = null
    private var dnsFallbackNoticeChannelKey: String? = null
    private var formatFallbackNoticeChannelKey: String? = null
    private var finalizedPlaybackFailureKey: String? = null
    private var playbackFailoverChannelKey: String? = null
    private var firstNormalOpenForSession: Boolean? = null
    private var essentialIndexGeneration = 0
    internal var favoritesOnlyMode = false
    private var hasAutoPlayedInitialChannel = false
    internal var hasLoadedDirectAllChannels = false
    internal var hotMode = false
    private var isFullscreen = false
    internal var isLoadingChannels = false
    private var loadErrorDialogShowing = false
    internal var openFavoritesOnStart = false
    private var pendingCategoryLoads = 0
    private var playbackFallbackInProgress = false
    private var recordingFolderSelectionPending = false
    private var sameStreamRetryCount = 0
    private var searchFromTopArmed = false
    private var triedTsFallbackForCurrentChannel = false
    private var wasInPictureInPicture = false

    /**
     * All handlers run on the main looper, so their runnables may touch views directly.
     */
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

    private val autoPlayPreferredRunnable = Runnable { autoPlayPreferredChannel() }
    /**
     * Hides the Cast button together with the PiP button.
     */
    private val autoHideLivePipRunnable = Runnable {
        btnLivePip.visibility = View.GONE
        btnLiveCast.visibility = View.GONE
    }

    private var activePlaybackProfileId = ""

    // Catalogo local, cache e busca
    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    internal var categoryCounts: MutableList<Int> = ArrayList()
    internal var categoryChannels: MutableMap<String, List<LiveChannel>> = LinkedHashMap()
    internal var allChannels: List<LiveChannel> = emptyList()
    private var normalVisibleChannels: List<LiveChannel> = emptyList()
    internal var currentChannels: List<LiveChannel> = emptyList()
    private var channelNumberMap: Map<String, Int> = emptyMap()
    private var categoryNameById: Map<String, String> = emptyMap()
    private var categoryNameSignature = ""

    private var selectedCategory = 0
    private var selectedChannel = -1
    private var currentStreamUrl = ""
    private var currentStreamExtension = "ts"
    private var automaticAudioSelectionPending = true
    private val attemptedPlaybackDns = LinkedHashSet<String>()
    internal var essentialChannelsCache: List<LiveChannel> = emptyList()

    // Indexacao dos canais em segundo plano, com prioridade minima
    private val liveIndexExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-live-index").apply { priority = Thread.MIN_PRIORITY }
    }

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
    internal var epgRequestToken = 0

    // Controlo da Lista Lateral
    private var categoryAdapter: CategoryAdapter? = null
    private var channelAdapter: ChannelAdapter? = null
    /**
     * Timestamps of recent rebuffers.
     */
    private val recentRebufferTimes = ArrayDeque<Long>()

    private var playbackRecoveryToast: Toast? = null

    private val recordingHealthHandler = Handler(Looper.getMainLooper())
    /**
     * Checks every 1500 ms while a recording runs. After a reported failure it refreshes the
     * button, shows the message once and stops rescheduling.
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
    private val recordingFolderLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val shouldStart = recordingFolderSelectionPending
            // The pending flag is cleared before the result is checked, so a cancelled picker
            // cannot start a recording on a later pick.
            recordingFolderSelectionPending = false
            if (uri == null) return@registerForActivityResult
            // A folder picked without a pending request is ignored, so no recording starts.
            if (!shouldStart) return@registerForActivityResult
            if (!LiveStreamRecording.saveTree(this, uri)) {
                Toast.makeText(this, "Selecione uma pasta do pendrive ou cartao SD", Toast.LENGTH_LONG).show()
                return@registerForActivityResult
            }
            beginLiveRecording()
        }

    private fun getLivePrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_live", Context.MODE_PRIVATE)
    }

    private fun isTvDevice(): Boolean {
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTvMode = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // Devices with no touchscreen count as TV as well as those in television UI mode, so boxes
        // that do not report that mode still get the TV layout.
        return isTvMode || !hasTouchscreen
    }
}
