package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.Future
import retrofit2.Call

/**
 * Implementing ContentPreloadManager.CatalogListener makes this activity a receiver of that
 * manager's catalog callbacks as well as a screen.
 */
class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private var movieLogin: LoginData? = null
    private lateinit var txtTitle: TextView
    private lateinit var editSearch: EditText
    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView
    private lateinit var txtSearchEmpty: TextView
    private var searchVersion: Int = 0
    private var searchRunnable: Runnable? = null
    private var movieSearchFuture: Future<*>? = null
    private var autoOpenFirstSearch: Boolean = false
    private var focusMovieResultsAfterSearch: Boolean = false
    internal var initialSearchYear: String = ""
    private var initialCategoryName: String = ""
    private var initialCategoryId: String = ""
    private var allMovies: List<MovieItem> = emptyList()
    private var appliedMovieSnapshot: MoviePreloadStore.CachedMovies? = null
    private var audienceMoviesBySection: Map<String, List<MovieItem>> = emptyMap()
    internal var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    private var categoryCounts: MutableList<Int> = mutableListOf()
    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    private var currentMovieSource: List<MovieItem> = emptyList()
    private var currentMovies: List<MovieItem> = emptyList()
    /**
     * Starts at INITIAL_VISIBLE_CARDS, so a fresh screen begins with 20 cards.
     */
    private var movieVisibleLimit: Int = INITIAL_VISIBLE_CARDS
    private var infoCache: MutableMap<Int, MovieInfoResponse> = mutableMapOf()
    /**
     * Starts at -1, a value no list index can take.
     */
    private var selectedMovie: Int = -1
    internal var hotMode: Boolean = false
    private var kidsMode: Boolean = false
    private var favoritesOnlyMode: Boolean = false
    private var currentSearch: String = ""
    internal var selectedCategory: Int = 0
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var movieAdapter: MovieAdapter
    private var progressiveMovieLoading: Boolean = false
    private var hasMovieCategoryRestrictions: Boolean = false
    private var clearingSearchField: Boolean = false
    private var audienceFilterInProgress: Boolean = false
    private var audienceFilterGeneration: Int = 0
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread and may touch views
     * directly.
     */
    private val searchHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Also on the main looper. Being internal, it lets other code in the module post or cancel
     * warm-up steps.
     */
    internal val posterWarmHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order. Its thread
     * stays alive until the executor is shut down.
     */
    private val movieSearchExecutor = Executors.newSingleThreadExecutor()
    private var kidsKeywords: List<String> = emptyList()
    private var hotKeywords: List<String> = emptyList()
    private lateinit var movieActionsScroll: HorizontalScrollView
    private var initialCategoryUnavailableShown: Boolean = false
    private lateinit var movieDetailOverlay: View
    private lateinit var imgDetailPoster: ImageView
    private lateinit var imgDetailBackdrop: ImageView
    private lateinit var txtDetailTitle: TextView
    private lateinit var txtDetailMeta: TextView
    private lateinit var txtDetailPath: TextView
    private lateinit var txtDetailSynopsis: TextView
    private lateinit var relatedMoviesContainer: LinearLayout
    private lateinit var txtRelatedMoviesTitle: TextView
    private lateinit var btnWatchMovie: Button
    private lateinit var btnMovieAudio: Button
    private lateinit var btnCloseMovieDetail: Button
    private lateinit var btnFavoriteMovie: Button
    internal var detailMovie: MovieItem? = null
    private var movieCatalogResolved: Boolean = false
    private var openFavoritesOnStart: Boolean = false
    /**
     * Defaults to ALL_CATEGORY_ID ("all") until a category is chosen.
     */
    private var activeCategoryId: String = ALL_CATEGORY_ID
    private val loadedMovieCategoryIds = mutableSetOf<String>()
    private val loadingMovieCategoryIds = mutableSetOf<String>()
    /**
     * The value type is String?, so a stream id can be present with a null value, which is
     * distinct from having no entry at all.
     */
    private val serverPosterCache = mutableMapOf<Int, String?>()
    private val serverPosterLoading = mutableSetOf<Int>()
    private val serverPosterFailed = mutableSetOf<Int>()
    private val serverPosterCallbacks = mutableMapOf<Int, MutableList<(String?) -> Unit>>()
    /**
     * java.util.ArrayDeque is not thread-safe and rejects null elements.
     */
    private val serverPosterQueue = ArrayDeque<QueuedPosterRequest>()
    private val activePosterCalls = mutableSetOf<Call<MovieInfoResponse>>()
    private val posterCategoryByStreamId = mutableMapOf<Int, String>()
    private val posterEnrichedCategoryIds = mutableSetOf<String>()
    private val posterEnrichingCategoryIds = mutableSetOf<String>()
    private var posterRequestsClosed = false
    private var posterRequestGeneration = 0
    private var activeServerPosterRequests = 0
    private var allPosterWarmupIndex = 0
    internal var allPosterWarmupGeneration = 0
    companion object {
        private const val RECENT_CATEGORY_ID = "virtual_recent"
        private const val FAVORITES_CATEGORY_ID = "virtual_favorites"
        private const val CONTINUE_CATEGORY_ID = "virtual_continue"
        private const val HOT_XXX_CATEGORY_ID = "hot_xxx"
        private const val HOT_HETERO_CATEGORY_ID = "hot_hetero"
        private const val HOT_BRASILEIRINHAS_CATEGORY_ID = "hot_brasileirinhas"
        private const val HOT_ONLYFANS_CATEGORY_ID = "hot_onlyfans"
        private const val HOT_GAY_TRANS_CATEGORY_ID = "hot_gay_trans"
        private const val KIDS_ANIME_CATEGORY_ID = "kids_anime"
        private const val KIDS_CARTOON_CATEGORY_ID = "kids_cartoon"
        private const val KIDS_DISNEY_CATEGORY_ID = "kids_disney"
        private const val KIDS_DESENHOS_CATEGORY_ID = "kids_desenhos"
        private const val KIDS_ADVENTURE_CATEGORY_ID = "kids_adventure"
        private const val RELEASES_CATEGORY_ID = "virtual_releases"
        private const val ALL_CATEGORY_ID = "all"
        private const val LOADING_COUNT = -1
        private const val SEARCH_DEBOUNCE_MS = 150L
        private const val INITIAL_VISIBLE_CARDS = 20
        private const val LOAD_MORE_STEP = 12
        private const val LOAD_MORE_THRESHOLD = 6
        private const val VIRTUAL_CATEGORY_LIMIT = 80
        private const val POSTER_WARMUP_CATEGORY_LIMIT = 36
        private const val ALL_POSTER_WARMUP_START_DELAY_MS = 600L
        private const val ALL_POSTER_WARMUP_STEP_DELAY_MS = 900L
        private const val AUDIENCE_FILTER_CANCEL_CHECK_STEP = 128
        private const val MIN_SEARCH_CHARACTERS = 3
        private const val MAX_SAFE_MOVIE_CACHE_SAVE = 12_000
        private const val MIN_RESUME_POSITION_MS = 10_000L
        private const val MAX_CONCURRENT_SERVER_POSTERS = 2
        private const val MAX_SERVER_POSTER_QUEUE = 24
        /**
         * All entries are lowercase. Accented and unaccented spellings ("explicito", "explícito")
         * are listed as separate entries.
         */
        private val ADULT_FILTERS = listOf(
            "adult", "xxx", "hot", "adulto", "adult", "adulte", "onlyfans", "only fans", "privacy", "trans",
            "travesti", "hetero", "heteros", "straight", "gay", "gays", "lgbt",
            "18", "+18", "sexo", "sex", "erotico", "erotica", "erotic",
            "porno", "porn", "xxx", "pornograf", "explicito", "explícito",
            "playboy", "redtube", "brazzers", "brasileirinhas", "onlifans", "xvideos", "xnxx", "sexpriv", "sexyhot",
            "private", "bangbros", "fake taxi", "naughty america"
        )
        /**
         * Mixes English terms with Portuguese terms written without accents ("crianca",
         * "animacao").
         */
        private val KIDS_FILTERS = listOf(
            "kids", "infantil", "crianca", "criancas", "desenho", "desenhos",
            "anime", "animes", "pokemon", "digimon", "animacao", "animation",
            "familia", "family", "disney", "pixar", "dreamworks", "cartoon",
            "nick", "nickelodeon", "nick jr", "nick junior", "discovery kids",
            "cartoonito", "turma", "patrulha", "peppa", "pocoyo", "bluey",
            "dora", "backyardigans", "mundo bita", "galinha pintadinha",
            "baby shark", "bob zoom", "mickey", "minnie", "minions", "barbie",
            "lego"
        )
        /**
         * Every entry here also appears in KIDS_FILTERS.
         */
        private val KIDS_ALWAYS_ALLOW_FILTERS = listOf(
            "anime", "animes", "desenho", "desenhos", "animacao", "animation", "cartoon"
        )
        /**
         * None of these entries appears in KIDS_ALWAYS_ALLOW_FILTERS.
         */
        private val KIDS_BLOCK_FILTERS = listOf(
            "acao", "action", "terror", "horror", "suspense", "thriller",
            "crime", "policial", "guerra", "war", "faroeste", "western",
            "drama", "romance", "comedia", "comedy", "stand up",
            "luta", "fight", "violencia", "violent", "vinganca", "revenge"
        )
    }

}
