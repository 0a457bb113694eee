/*
 * Loads a movie catalog for the saved login and shows it as a category list beside a poster grid,
 * with debounced search, a detail overlay, favorites, resume positions and playback. Data comes
 * from MoviePreloadStore's memory map, from ContentDiskCache or from the server through Retrofit.
 * Each successful load ends on the UI thread in allMovies, serverCategories and moviesByCategory,
 * from which rebuildCategories and applyCurrentFilter derive what is shown. Kids and hot modes,
 * set by intent extras, change the audience filter, the category list and the cache key.
 * Background filtering, search and poster work post their results back and drop them once
 * audienceFilterGeneration, searchVersion or posterRequestGeneration has moved on.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieInfo
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.XtreamApi
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Movie catalog screen with a category list, a poster grid, search and a detail overlay. It
 * registers as a catalog listener in onCreate.
 * Implementing ContentPreloadManager.CatalogListener makes this activity a receiver of that
 * manager's catalog callbacks as well as a screen.
 */
class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    /**
     * Login captured when a load starts. Poster, count and category calls read it first and only
     * fall back to getLoginData, which rereads shared preferences and shows a toast when a
     * credential is blank.
     */
    private var movieLogin: LoginData? = null
    private lateinit var txtTitle: TextView
    private lateinit var editSearch: EditText
    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView
    private lateinit var txtSearchEmpty: TextView
    /**
     * Incremented by every new, cleared or cancelled search. A background search captures the
     * value when it starts and applies its matches only if the value is unchanged when it posts
     * back, so a slow earlier search cannot overwrite a newer one.
     */
    private var searchVersion: Int = 0
    /**
     * The single debounced search posted on searchHandler. It is removed before any new schedule,
     * on an IME search action, on clearing and in onDestroy, so at most one delayed
     * applyMovieSearch is pending.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Future of the running search on movieSearchExecutor. cancel(true) interrupts the worker, and
     * the search loop checks the interrupt flag on every movie so a cancelled search stops early.
     */
    private var movieSearchFuture: Future<*>? = null
    /**
     * One-shot flag from the intent: the first time a search yields results, the details of the
     * top match open and the flag is cleared so later searches behave normally.
     */
    private var autoOpenFirstSearch: Boolean = false
    /**
     * Set only by the IME search or done action when the query has at least MIN_SEARCH_CHARACTERS.
     * When results arrive, focus moves to the grid, or back to the field if nothing matched. Any
     * typing clears it.
     */
    private var focusMovieResultsAfterSearch: Boolean = false
    internal var initialSearchYear: String = ""
    private var initialCategoryName: String = ""
    private var initialCategoryId: String = ""
    /**
     * The whole catalog for the current mode after audience filtering. It is the source for the
     * "all" category, favorites, continue watching, the virtual lists and search.
     */
    private var allMovies: List<MovieItem> = emptyList()
    /**
     * The cache object applied last. onMovieCatalogUpdated compares by identity with ===, so the
     * same snapshot published twice is applied once.
     */
    private var appliedMovieSnapshot: MoviePreloadStore.CachedMovies? = null
    /**
     * In kids and hot modes, movie lists keyed by server category id and, in kids mode, also by
     * the kids section ids. In normal mode buildAudienceMovieSectionIndex returns an empty map.
     */
    private var audienceMoviesBySection: Map<String, List<MovieItem>> = emptyMap()
    /**
     * The list shown in the left panel. categoryNames and categoryCounts are index-aligned with it
     * and selectedCategory indexes into it, so all three are rebuilt together whenever it changes.
     */
    internal var categories: List<Category> = emptyList()
    private var serverCategories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    /**
     * One count per entry of categories; LOADING_COUNT (-1) means the count is not known yet.
     * updateCounts writes by index, so this list must be recreated at the new size each time
     * categories is replaced.
     */
    private var categoryCounts: MutableList<Int> = mutableListOf()
    private var moviesByCategory: Map<String, List<MovieItem>> = emptyMap()
    /**
     * The full ordered result of the current category or search. currentMovies below is the prefix
     * of it that the grid actually holds.
     */
    private var currentMovieSource: List<MovieItem> = emptyList()
    private var currentMovies: List<MovieItem> = emptyList()
    /**
     * Grows by LOAD_MORE_STEP as the user nears the end of the grid, capped at the source size,
     * and resets to INITIAL_VISIBLE_CARDS on each new filter or search.
     */
    private var movieVisibleLimit: Int = INITIAL_VISIBLE_CARDS
    /**
     * Server info responses by stream id for the life of the activity. Reopening a movie's details
     * answers from here without a network call.
     */
    private var infoCache: MutableMap<Int, MovieInfoResponse> = mutableMapOf()
    /**
     * Index into currentMovies of the highlighted card, or -1 when the grid is empty.
     */
    private var selectedMovie: Int = -1
    internal var hotMode: Boolean = false
    private var kidsMode: Boolean = false
    private var favoritesOnlyMode: Boolean = false
    private var currentSearch: String = ""
    internal var selectedCategory: Int = 0
    private var categoryAdapter: CategoryAdapter? = null
    private var movieAdapter: MovieAdapter? = null
    /**
     * True while server categories are fetched one after another. loadNextProgressiveMovieCategory
     * clears it only when no category remains unrequested and none is still in flight.
     */
    private var progressiveMovieLoading: Boolean = false
    private var hasMovieCategoryRestrictions: Boolean = false
    /**
     * Raised around editSearch.setText("") so the TextWatcher ignores the programmatic change and
     * does not schedule a filter.
     */
    private var clearingSearchField: Boolean = false
    /**
     * True while a background audience filter or cache preparation runs. applyCurrentFilter keeps
     * the loading title in kids and hot modes until it is cleared.
     */
    private var audienceFilterInProgress: Boolean = false
    /**
     * Incremented for each background filter or cache apply, and in onDestroy. A worker applies
     * its result only if the number it captured is still current.
     */
    private var audienceFilterGeneration: Int = 0
    private val searchHandler: Handler = Handler(Looper.getMainLooper())
    internal val posterWarmHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so searches run one at a time in submission order. It is shut down
     * in onDestroy, after which applyMovieSearch returns before submitting.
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
    /**
     * The movie shown in the overlay, or null when the overlay is hidden. Every asynchronous
     * detail callback compares stream ids with it before touching the views.
     */
    internal var detailMovie: MovieItem? = null
    /**
     * Becomes true once a catalog has been applied or a load has definitively failed. It switches
     * the "all" count from cached totals to allMovies.size and ends the kids and hot loading
     * title.
     */
    private var movieCatalogResolved: Boolean = false
    /**
     * One-shot intent flag, consumed by initialCategoryPosition the first time a category position
     * is chosen.
     */
    private var openFavoritesOnStart: Boolean = false
    /**
     * Id of the chosen category, used by initialCategoryPosition to find the same category again
     * after categories is rebuilt and its positions shift.
     */
    private var activeCategoryId: String = ALL_CATEGORY_ID
    /**
     * Server category ids already fetched, whether the call succeeded or failed. With
     * loadingMovieCategoryIds it keeps each category from being requested twice.
     */
    private val loadedMovieCategoryIds = mutableSetOf<String>()
    /**
     * Category ids whose stream call is in flight; the progressive chain continues only while
     * fewer than two are in flight.
     */
    private val loadingMovieCategoryIds = mutableSetOf<String>()
    /**
     * Poster URLs already resolved for stream ids in this session, checked after the preference
     * cache when a card asks for a poster.
     */
    private val serverPosterCache = mutableMapOf<Int, String?>()
    /**
     * Stream ids queued or in flight. A card asking again for one of them only adds its callback
     * and starts no second request.
     */
    private val serverPosterLoading = mutableSetOf<Int>()
    private val serverPosterFailed = mutableSetOf<Int>()
    /**
     * Callbacks waiting on each stream id's poster. All of them receive the same URL, or "" on
     * failure or when the request is dropped from a full queue.
     */
    private val serverPosterCallbacks = mutableMapOf<Int, MutableList<(String) -> Unit>>()
    /**
     * FIFO of pending poster requests, bounded at MAX_SERVER_POSTER_QUEUE, drained by
     * drainServerPosterQueue.
     */
    private val serverPosterQueue = ArrayDeque<QueuedPosterRequest>()
    /**
     * Poster info calls in flight, kept so a category change or teardown can cancel them.
     */
    private val activePosterCalls = mutableSetOf<Call<MovieInfoResponse>>()
    private val posterCategoryByStreamId = mutableMapOf<Int, String>()
    private val posterEnrichedCategoryIds = mutableSetOf<String>()
    private val posterEnrichingCategoryIds = mutableSetOf<String>()
    /**
     * Set by stopMoviePosterWork. While true, card poster requests answer "" immediately and no
     * queue draining happens; resetPosterStateForMovieList clears it.
     */
    private var posterRequestsClosed = false
    /**
     * Bumped on a category change, a list reset and teardown. Queued requests and responses
     * carrying an older value are discarded, so posters for a grid no longer shown are not fetched
     * or applied.
     */
    private var posterRequestGeneration = 0
    /**
     * Poster calls counted against the concurrency limit. Decremented in finishServerPosterRequest
     * (never below zero) and zeroed on a queue reset.
     */
    private var activeServerPosterRequests = 0
    /**
     * Next index into serverCategories for the "all" category poster warmup chain.
     */
    private var allPosterWarmupIndex = 0
    /**
     * Incremented to stop the warmup chain; each step carries the value it started with and ends
     * if it no longer matches.
     */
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
        /**
         * Count value meaning "not known yet", written into categoryCounts while loading.
         */
        private const val LOADING_COUNT = -1
        /**
         * Typing pause before a search runs; each keystroke within this window restarts it.
         */
        private const val SEARCH_DEBOUNCE_MS = 150L
        /**
         * The grid starts with 20 cards. When the highlighted or last visible index reaches 14 (20
         * minus LOAD_MORE_THRESHOLD), the window grows to 32, then to 44 once index 26 is reached,
         * and so on.
         */
        private const val INITIAL_VISIBLE_CARDS = 20
        private const val LOAD_MORE_STEP = 12
        private const val LOAD_MORE_THRESHOLD = 6
        /**
         * Size cap of the recent list and of the fallback release list, and the count those
         * categories show.
         */
        private const val VIRTUAL_CATEGORY_LIMIT = 80
        private const val POSTER_WARMUP_CATEGORY_LIMIT = 36
        private const val ALL_POSTER_WARMUP_START_DELAY_MS = 600L
        private const val ALL_POSTER_WARMUP_STEP_DELAY_MS = 900L
        /**
         * The background audience filter checks for a newer generation every 128 movies (indexes
         * 0, 128, 256, ...) instead of on every item.
         */
        private const val AUDIENCE_FILTER_CANCEL_CHECK_STEP = 128
        /**
         * Queries shorter than this show a hint rather than running a search: "ab" shows the hint,
         * "abc" searches.
         */
        private const val MIN_SEARCH_CHARACTERS = 3
        /**
         * Catalogs up to this many movies are also written to the disk cache in the paths that
         * check it; larger ones stay only in MoviePreloadStore's memory map.
         */
        private const val MAX_SAFE_MOVIE_CACHE_SAVE = 12_000
        /**
         * A saved position must be greater than 10 000 ms before the start-over or resume dialog
         * is offered; anything shorter plays from the beginning.
         */
        private const val MIN_RESUME_POSITION_MS = 10_000L
        private const val MAX_CONCURRENT_SERVER_POSTERS = 2
        /**
         * When this many requests are queued, the oldest is dropped and its waiting cards receive
         * "".
         */
        private const val MAX_SERVER_POSTER_QUEUE = 24
        private val ADULT_FILTERS = listOf(
            "adult", "xxx", "hot", "adulto", "adult", "adulte", "onlyfans", "only fans", "privacy", "trans",
            "travesti", "hetero", "heteros", "straight", "gay", "gays", "lgbt",
            "18", "+18", "sexo", "sex", "erotico", "erotica", "erotic",
            "porno", "porn", "xxx", "pornograf", "explicito", "explícito",
            "playboy", "redtube", "brazzers", "brasileirinhas", "onlifans", "xvideos", "xnxx", "sexpriv", "sexyhot",
            "private", "bangbros", "fake taxi", "naughty america"
        )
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
        private val KIDS_ALWAYS_ALLOW_FILTERS = listOf(
            "anime", "animes", "desenho", "desenhos", "animacao", "animation", "cartoon"
        )
        private val KIDS_BLOCK_FILTERS = listOf(
            "acao", "action", "terror", "horror", "suspense", "thriller",
            "crime", "policial", "guerra", "war", "faroeste", "western",
            "drama", "romance", "comedia", "comedy", "stand up",
            "luta", "fight", "violencia", "violent", "vinganca", "revenge"
        )
    }

    /**
     * A poster request with the posterRequestGeneration captured when it was queued, so draining
     * can skip requests left over from an earlier category.
     */
    private data class QueuedPosterRequest(
        val movie: MovieItem,
        val generation: Int
    )

    /**
     * Credentials and server URL for one saved login. cacheKey leaves out the password, so
     * changing only the password keeps the same cache entries.
     */
    data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        val cacheKey: String = "$server|$baseUrl|$username"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        // Mode extras are read before any view setup because applySpecialLayoutIfNeeded and every
        // later filter branch read kidsMode and hotMode.
        kidsMode = intent.getBooleanExtra("KIDS_MODE", false)
        hotMode = intent.getBooleanExtra("HOT_MODE", false)
        // Keywords are normalized with normalizeText, like the text they are later matched
        // against, and blanks are dropped. An empty list makes matchesHotKeywords accept every
        // title.
        hotKeywords = intent.getStringArrayExtra("HOT_KEYWORDS")
            ?.map { normalizeText(it) }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        openFavoritesOnStart = intent.getBooleanExtra("OPEN_FAVORITES", false)
        // Starting from favorites also locks the screen to the favorites list:
        // applyFavoritesOnlyIfNeeded replaces the categories each time they are rebuilt.
        favoritesOnlyMode = openFavoritesOnStart
        autoOpenFirstSearch = intent.getBooleanExtra("garbevan.auto_open_first", false)
        initialSearchYear = intent.getStringExtra("garbevan.initial_year").orEmpty().trim()
        initialCategoryName = intent.getStringExtra("garbevan.initial_category").orEmpty().trim()
        initialCategoryId = intent.getStringExtra("garbevan.initial_category_id").orEmpty().trim()
        kidsKeywords = intent.getStringArrayExtra("KIDS_KEYWORDS")
            ?.map { normalizeText(it) }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        val incomingSearch = intent.getStringExtra("garbevan.initial_search").orEmpty().trim()
        // Set before the field text because the TextWatcher is only attached later, so this
        // setText schedules nothing; the search runs through applyCurrentFilter once a catalog is
        // applied.
        currentSearch = incomingSearch

        listCategories = findViewById(R.id.listMovieCategories)
        listMovies = findViewById(R.id.listMovies)
        txtTitle = findViewById(R.id.txtMovieTitle)
        txtSearchEmpty = findViewById(R.id.txtMovieSearchEmpty)
        editSearch = findViewById(R.id.editMovieSearch)
        if (incomingSearch.isNotBlank()) {
            editSearch.setText(incomingSearch)
            editSearch.setSelection(editSearch.text.length)
        }
        movieDetailOverlay = findViewById(R.id.movieDetailOverlay)
        imgDetailBackdrop = findViewById(R.id.imgDetailBackdrop)
        imgDetailPoster = findViewById(R.id.imgDetailPoster)
        txtDetailTitle = findViewById(R.id.txtDetailTitle)
        txtDetailPath = findViewById(R.id.txtDetailPath)
        txtDetailMeta = findViewById(R.id.txtDetailMeta)
        txtDetailSynopsis = findViewById(R.id.txtDetailSynopsis)
        txtRelatedMoviesTitle = findViewById(R.id.txtRelatedMoviesTitle)
        relatedMoviesContainer = findViewById(R.id.relatedMoviesContainer)
        btnFavoriteMovie = findViewById(R.id.btnFavoriteMovie)
        btnMovieAudio = findViewById(R.id.btnMovieAudio)
        btnCloseMovieDetail = findViewById(R.id.btnCloseMovieDetail)
        btnWatchMovie = findViewById(R.id.btnWatchMovie)
        movieActionsScroll = findViewById(R.id.movieActionsScroll)
        // Must run after the views above are found, since it restyles txtTitle and editSearch.
        applySpecialLayoutIfNeeded()
        applyCompactMobileMovieDetailIfNeeded()
        ThemeFocusStyler.attachSearch(editSearch)
        setupDetailActions()

        // A touch or click counts as a user choice: it clears any search and pending start
        // category and moves focus to the grid.
        listCategories.setOnItemClickListener { _, _, position, _ ->
            selectCategory(position, true, true)
        }
        // During D-pad navigation the highlight follows the selection without loading the
        // category; loading waits for right, center or enter in dispatchKeyEvent.
        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (listCategories.hasFocus() && !listCategories.isInTouchMode) {
                    categoryAdapter?.setSelectedPosition(position, listCategories)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // When the list regains focus, its selection is put back on the active category so D-pad
        // navigation resumes from there.
        listCategories.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !listCategories.isInTouchMode && selectedCategory in 0 until categories.size) {
                listCategories.setSelection(selectedCategory)
            }
            categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
        }

        // The click runs inside runCatching because currentMovies can be replaced between layout
        // and click; an out-of-range index shows a toast and no overlay.
        listMovies.setOnItemClickListener { _, _, position, _ ->
            runCatching {
                selectMovie(position)
                showMovieDetails(currentMovies[position])
            }.onFailure {
                showToast("Filme indisponivel neste momento")
            }
        }
        // Long press toggles the favorite and returns true so no click follows.
        listMovies.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteMovieAt(position)
            true
        }
        // Moving the highlight near the end of the loaded window extends it, so D-pad scrolling
        // never runs out of cards.
        listMovies.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectMovie(position)
                extendMovieWindowIfNeeded(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listMovies.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) = Unit

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // A layout pass without children reports zero counts; returning early keeps the
                // extension check from running on an empty grid.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                // Example: first visible 8 and 12 visible gives index 19, which reaches the
                // threshold of a 20-card window and grows it to 32.
                extendMovieWindowIfNeeded(firstVisibleItem + visibleItemCount - 1)
            }
        })

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Ignores the change made by clearMovieSearch.
                if (clearingSearchField) return
                currentSearch = s?.toString().orEmpty().trim()
                focusMovieResultsAfterSearch = false
                scheduleMovieFilter()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // The IME search or done action runs the search at once, bypassing the debounce, and hides
        // the keyboard. Other actions return false and keep default handling.
        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            ) {
                searchRunnable?.let(searchHandler::removeCallbacks)
                // Grid focus is requested only for a query long enough to search; shorter ones
                // leave focus in the field.
                focusMovieResultsAfterSearch = currentSearch.length >= MIN_SEARCH_CHARACTERS
                applyMovieSearch()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?)
                    ?.hideSoftInputFromWindow(editSearch.windowToken, 0)
                true
            } else {
                false
            }
        }

        // Registered before loading starts so a catalog published by ContentPreloadManager during
        // the load still reaches onMovieCatalogUpdated; it is removed in onDestroy.
        ContentPreloadManager.addCatalogListener(this)
        // Shows a single "all" entry at LOADING_COUNT and an empty grid until a catalog is
        // applied.
        setLoadingState()
        // Start loading the catalog shortly after the screen has been set up.
        Handler(Looper.getMainLooper()).postDelayed({ loadMovies() }, 120)
    }

    override fun onDestroy() {
        ContentPreloadManager.removeCatalogListener(this)
        // Bumping both counters makes any filter thread or search still running discard its result
        // instead of touching a destroyed activity.
        audienceFilterGeneration++
        searchVersion++
        movieSearchFuture?.cancel(true)
        // After shutdownNow the executor accepts no work; applyMovieSearch checks isShutdown
        // before submitting.
        movieSearchExecutor.shutdownNow()
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        posterWarmHandler.removeCallbacksAndMessages(null)
        // Cancels poster calls and closes the poster queue so late responses are ignored.
        stopMoviePosterWork()
        super.onDestroy()
    }

    /**
     * Each change removes the pending search, bumps searchVersion and cancels the running one. A
     * blank query restores the category view, a query under three characters shows a hint, and a
     * longer one shows "Buscando..." and posts applyMovieSearch after SEARCH_DEBOUNCE_MS. Typing
     * "mat" then "matr" within 150 ms runs only the search for "matr".
     */
    private fun scheduleMovieFilter() {
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        searchVersion += 1
        movieSearchFuture?.cancel(true)
        if (currentSearch.isBlank()) {
            hideMovieSearchMessage()
            applyCurrentFilter()
            return
        }
        if (currentSearch.length < MIN_SEARCH_CHARACTERS) {
            showMovieSearchMessage("Digite ao menos 3 caracteres")
            return
        }
        showMovieSearchMessage("Buscando...")
        searchRunnable = Runnable {
            applyMovieSearch()
        }
        searchHandler.postDelayed(searchRunnable!!, SEARCH_DEBOUNCE_MS)
    }

    /**
     * Clears the grid data along with hiding it, so selection and D-pad down cannot land on cards
     * from the previous result.
     */
    private fun showMovieSearchMessage(text: String) {
        currentMovieSource = emptyList()
        currentMovies = emptyList()
        selectedMovie = -1
        updateMovieAdapter()
        listMovies.visibility = View.GONE
        txtSearchEmpty.text = text
        txtSearchEmpty.visibility = View.VISIBLE
    }

    private fun hideMovieSearchMessage() {
        txtSearchEmpty.visibility = View.GONE
        listMovies.visibility = View.VISIBLE
    }

    /**
     * Back closes the overlay first. It leaves the screen only when no search is active and the
     * field is not focused; otherwise it clears the search and returns focus to the categories.
     */
    override fun onBackPressed() {
        if (movieDetailOverlay.visibility == View.VISIBLE) {
            hideMovieDetails()
            return
        }
        if (currentSearch.isBlank() && !editSearch.hasFocus()) {
            stopMoviePosterWork()
            super.onBackPressed()
            return
        }
        clearMovieSearch()
        applyCurrentFilter()
        listCategories.requestFocus()
        listCategories.setSelection(selectedCategory)
    }

    /**
     * Back and escape are consumed on both key actions but handled only on ACTION_DOWN, so one
     * press runs onBackPressed once.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                onBackPressed()
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP &&
            listCategories.hasFocus()
        ) {
            // The selected item can be -1 while the list has focus; selectedCategory stands in
            // then. Up from the first row moves to the search field.
            val position = listCategories.selectedItemPosition.takeIf { it >= 0 } ?: selectedCategory
            if (position == 0) {
                editSearch.requestFocus()
                editSearch.setSelection(editSearch.text.length)
                return true
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN && editSearch.hasFocus() &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            // Down from the search field goes to the first card, or to the categories when there
            // are no cards.
            if (currentMovies.isNotEmpty()) {
                listMovies.requestFocus()
                listMovies.setSelection(0)
            } else {
                listCategories.requestFocus()
                listCategories.setSelection(selectedCategory)
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && listCategories.hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            // Right, center or enter on a category opens it as a user choice and moves focus to
            // the grid.
            val position = listCategories.selectedItemPosition.takeIf { it in categories.indices }
                ?: selectedCategory
            selectCategory(position, true, true)
            return true
        }
        // Left from the leftmost grid column returns to the category list, moving both highlights
        // to the active category and clearing the card highlight.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            listMovies.hasFocus() && isMovieFocusOnFirstColumn()
        ) {
            listCategories.setSelection(selectedCategory)
            listCategories.requestFocus()
            categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
            categoryAdapter?.setActivePosition(selectedCategory, listCategories)
            // Selection is set again after a frame because requesting focus can move the ListView
            // selection.
            listCategories.post { listCategories.setSelection(selectedCategory) }
            movieAdapter?.setSelectedPosition(-1, listMovies)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // The selected cell counts as first column when it sits at the leftmost visible cell position.
    private fun isMovieFocusOnFirstColumn(): Boolean {
        val selectedView = listMovies.selectedView ?: return true
        if (listMovies.childCount <= 0) return true
        var minLeft = Int.MAX_VALUE
        for (i in 0 until listMovies.childCount) {
            val child = listMovies.getChildAt(i)
            if (child.left < minLeft) {
                minLeft = child.left
            }
        }
        // The 4 dp allowance absorbs small layout offsets; at density 2 that is 8 px. With no
        // selected view or no children the method answers true, so left always returns to the
        // categories.
        return selectedView.left <= minLeft + dpToPx(4)
    }

    /**
     * Favorites and resume data can change while the player is open, so counts are recomputed on
     * return. The continue list is refiltered because its order follows the saved timestamps.
     */
    override fun onResume() {
        super.onResume()
        if (allMovies.isNotEmpty()) {
            updateCounts()
            updateCategoryAdapter()
            if (categories.getOrNull(selectedCategory)?.category_id == "virtual_continue") {
                applyCurrentFilter()
            }
        }
    }

    /**
     * Ignores catalogs for another login or mode and the snapshot already applied. If a catalog is
     * already on screen it refreshes in place; otherwise it applies the new one from scratch.
     */
    override fun onMovieCatalogUpdated(cacheKey: String) {
        if (isFinishing || isDestroyed || posterRequestsClosed) return
        val login = movieLogin ?: getLoginData() ?: return
        if (cacheKey != movieCacheKey(login)) return
        val fresh = MoviePreloadStore.cache[cacheKey] ?: return
        if (fresh === appliedMovieSnapshot) return
        if (movieCatalogResolved && allMovies.isNotEmpty()) {
            refreshOpenMovieCatalog(login, fresh)
        } else {
            applyCachedMovies(login, fresh)
        }
    }

    /** Atualiza a biblioteca em tela sem pular para a primeira categoria. */
    private fun refreshOpenMovieCatalog(login: LoginData, snapshot: MoviePreloadStore.CachedMovies) {
        appliedMovieSnapshot = snapshot
        // In normal mode this removes adult titles; kids and hot snapshots are used as they are.
        val fresh = audienceMovies(snapshot)
        movieLogin = login
        serverCategories = fresh.categories
        allMovies = fresh.movies
        moviesByCategory = fresh.moviesByCategory()
        // Every category in the snapshot counts as loaded, so no chunk fetch is started for them.
        loadedMovieCategoryIds.clear()
        loadedMovieCategoryIds.addAll(fresh.categoryIds())
        posterCategoryByStreamId.clear()
        posterCategoryByStreamId.putAll(fresh.posterCategoryByStreamId())
        val byLive = fresh.moviesByStreamId()
        val catId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        // A search result or a virtual, kids or hot list keeps its current order, with each movie
        // swapped for the fresh object of the same stream id. "all" takes the whole fresh list and
        // a plain server category takes its fresh list.
        val refreshedSource = when {
            currentSearch.isNotBlank() ->
                currentMovieSource.map { movie -> movie.stream_id?.let { byLive[it] } ?: movie }
            catId == "all" -> fresh.movies
            catId.isNotBlank() && !catId.startsWith("virtual_") &&
                !catId.startsWith("kids_") && !catId.startsWith("hot_") ->
                fresh.moviesByCategory()[catId] ?: emptyList()
            else ->
                currentMovieSource.map { movie -> movie.stream_id?.let { byLive[it] } ?: movie }
        }
        currentMovieSource = refreshedSource
        // Without a search the category's own ordering is reapplied, such as newest first for
        // release categories.
        if (currentSearch.isBlank()) {
            categories.getOrNull(selectedCategory)?.let { cat ->
                currentMovieSource = orderMoviesForCategory(cat, currentMovieSource)
            }
        }
        // The current window size is kept so the grid does not shrink back to 20 cards while the
        // user is scrolling.
        currentMovies = currentMovieSource.take(movieVisibleLimit)
        updateMovieAdapter()
        updateCounts()
        updateCategoryAdapter()
        // The search is rerun against the new catalog through the debounce.
        if (currentSearch.isNotBlank()) {
            scheduleMovieFilter()
        }
    }

    /**
     * Styles the four overlay buttons and wires their clicks. Focus restyles a button, enlarges
     * its text and scrolls the action row so the focused button is in view.
     */
    private fun setupDetailActions() {
        val palette = GarbevanTheme.current(this)
        txtRelatedMoviesTitle.setTextColor(palette.color(palette.accent))

        val actionButtons = listOf(btnFavoriteMovie, btnMovieAudio, btnCloseMovieDetail, btnWatchMovie)
        actionButtons.forEach { button ->
            button.backgroundTintList = null
            button.stateListAnimator = null
            styleMovieDetailButton(button, false)
            button.setOnFocusChangeListener { view, hasFocus ->
                val actionButton = view as Button
                styleMovieDetailButton(actionButton, hasFocus)
                if (hasFocus) {
                    movieActionsScroll.post {
                        // Scrolls to 12 dp left of the button, never past the start of the row.
                        movieActionsScroll.smoothScrollTo((actionButton.left - dpToPx(12)).coerceAtLeast(0), 0)
                    }
                }
                actionButton.textSize = if (hasFocus) 15f else 14f
            }
        }

        btnWatchMovie.setOnClickListener {
            detailMovie?.let { showWatchOptions(it) }
        }
        btnCloseMovieDetail.setOnClickListener {
            hideMovieDetails()
        }
        btnMovieAudio.setOnClickListener {
            showAudioSubtitleOptions()
        }
        btnFavoriteMovie.setOnClickListener {
            toggleFavoriteMovie()
        }
    }

    /**
     * The favorite button reading "Salvo" gets the goldText color while unfocused. Focused buttons
     * get the focus fill and a 3 dp stroke, and white text on dark themes.
     */
    private fun styleMovieDetailButton(button: Button, hasFocus: Boolean = button.hasFocus()) {
        val uiPalette = GarbevanTheme.current(this)
        val isSavedFav = button == btnFavoriteMovie && button.text.toString().equals("Salvo", ignoreCase = true)
        val goldText = Color.rgb(255, 216, 77)
        button.setTextColor(when {
            isSavedFav && !hasFocus -> goldText
            hasFocus && !uiPalette.isLight -> Color.WHITE
            else -> uiPalette.color(uiPalette.text)
        })
        val drawable = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(uiPalette.color(if (hasFocus) uiPalette.focusFill else uiPalette.card))
            setStroke(dpToPx(if (hasFocus) 3 else 1), uiPalette.color(if (hasFocus) uiPalette.focus else uiPalette.cardStroke))
        }
        button.background = drawable
    }

    /**
     * Kids mode is checked first, so if both mode extras are set the kids look is used.
     */
    private fun applySpecialLayoutIfNeeded() {
        val movieMainContent = findViewById<View>(R.id.movieMainContent)
        val movieCategoryPanel = findViewById<View>(R.id.movieCategoryPanel)
        val movieListPanel = findViewById<View>(R.id.movieListPanel)
        val categoryTitle = findViewById<TextView>(R.id.txtMovieCategoriesTitle)

        when {
            kidsMode -> {
                movieMainContent.setBackgroundResource(R.drawable.bg_kids_playground)
                movieCategoryPanel.setBackgroundColor(Color.parseColor("#B0162343"))
                movieListPanel.setBackgroundColor(Color.parseColor("#9A101A2D"))
                txtTitle.text = "FILMES KIDS"
                txtTitle.setTextColor(Color.parseColor("#FFE66D"))
                categoryTitle.setTextColor(Color.parseColor("#FFE66D"))
                editSearch.hint = "Buscar Kids"
            }
            hotMode -> {
                movieMainContent.setBackgroundResource(R.drawable.bg_hot_photo)
                movieCategoryPanel.setBackgroundColor(Color.parseColor("#B0250008"))
                movieListPanel.setBackgroundColor(Color.parseColor("#9A120105"))
                txtTitle.text = "FILMES HOT +18"
                txtTitle.setTextColor(Color.parseColor("#FFB000"))
                categoryTitle.setTextColor(Color.parseColor("#FFB000"))
                editSearch.hint = "Buscar Hot"
            }
            else -> {
                val uiPalette = GarbevanTheme.current(this)
                movieMainContent.setBackgroundColor(uiPalette.color(uiPalette.root))
                movieCategoryPanel.setBackgroundColor(uiPalette.color(uiPalette.sidebar))
                movieListPanel.setBackgroundColor(uiPalette.color(uiPalette.root))
                txtTitle.setTextColor(uiPalette.color(uiPalette.accent))
                categoryTitle.setTextColor(uiPalette.color(uiPalette.accent))
            }
        }
    }

    /**
     * Touch devices that are not televisions and whose screen is under 500 dp tall get a smaller
     * poster, text, margins and button heights in the detail overlay.
     */
    private fun applyCompactMobileMovieDetailIfNeeded() {
        // Only touch devices that are not TVs and have a short screen get the compact detail layout.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        if (isTv || !hasTouch || resources.configuration.screenHeightDp >= 500) return

        val detailContent = findViewById<LinearLayout>(R.id.movieDetailContent)
        val pad = dpToPx(10)
        detailContent.setPadding(pad, pad, pad, pad)

        val poster = imgDetailPoster.layoutParams as LinearLayout.LayoutParams
        poster.width = dpToPx(110)
        poster.height = dpToPx(165)
        imgDetailPoster.layoutParams = poster

        val infoPanel = findViewById<LinearLayout>(R.id.movieDetailInfoPanel)
        val infoParams = infoPanel.layoutParams as LinearLayout.LayoutParams
        infoParams.marginStart = dpToPx(12)
        infoPanel.layoutParams = infoParams

        txtDetailTitle.textSize = 20f
        txtDetailTitle.maxLines = 1

        listOf(txtDetailPath, txtDetailMeta).forEach { textView ->
            textView.textSize = 12f
            val params = textView.layoutParams as LinearLayout.LayoutParams
            params.topMargin = dpToPx(3)
            textView.layoutParams = params
        }

        txtDetailSynopsis.textSize = 13f
        txtDetailSynopsis.maxLines = 3
        txtDetailSynopsis.setLineSpacing(0f, 1f)
        val synopsisParams = txtDetailSynopsis.layoutParams as LinearLayout.LayoutParams
        synopsisParams.topMargin = dpToPx(4)
        txtDetailSynopsis.layoutParams = synopsisParams

        txtRelatedMoviesTitle.textSize = 14f
        val relatedTitleParams = txtRelatedMoviesTitle.layoutParams as LinearLayout.LayoutParams
        relatedTitleParams.topMargin = dpToPx(3)
        txtRelatedMoviesTitle.layoutParams = relatedTitleParams

        (relatedMoviesContainer.parent as? HorizontalScrollView)?.let { scroll ->
            val params = scroll.layoutParams
            params.height = dpToPx(72)
            scroll.layoutParams = params
        }

        movieActionsScroll.layoutParams = movieActionsScroll.layoutParams.apply { height = dpToPx(46) }
        findViewById<LinearLayout>(R.id.movieActionsContainer).setPadding(0, dpToPx(3), 0, 0)

        listOf(btnFavoriteMovie, btnMovieAudio, btnCloseMovieDetail, btnWatchMovie).forEach { button ->
            val params = button.layoutParams as LinearLayout.LayoutParams
            params.height = dpToPx(42)
            button.layoutParams = params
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

    /**
     * Tries the in-memory catalog for this login and mode first. Kids and hot modes then derive
     * from the normal catalog. Normal mode asks ContentDiskCache and rereads
     * MoviePreloadStore.cache in the callback, so the disk load is expected to place its result
     * there; otherwise the network is used.
     */
    private fun loadMovies() {
        if (isFinishing || isDestroyed) return
        val login = getLoginData() ?: return
        // Reopens poster work and clears poster state that could belong to an earlier catalog.
        resetPosterStateForMovieList()
        val cacheKey = movieCacheKey(login)
        MoviePreloadStore.cache[cacheKey]?.let {
            applyCachedMovies(login, it)
            return
        }
        if (kidsMode || hotMode) {
            loadAudienceMoviesFromBaseCacheOrNetwork(login)
            return
        }

        ContentDiskCache.loadMoviesAsync(this, cacheKey) {
            runOnUiThread {
                val cached = MoviePreloadStore.cache[cacheKey]
                when {
                    isFinishing || isDestroyed -> Unit
                    // A disk entry is used only when it has both movies and categories; anything
                    // else goes to the network.
                    cached != null && cached.movies.isNotEmpty() && cached.categories.isNotEmpty() -> applyCachedMovies(login, cached)
                    else -> loadMoviesFromNetwork(login)
                }
            }
        }
    }

    /**
     * Kids and hot modes reuse the normal catalog stored under the base key and filter it,
     * reaching the network only when that catalog is missing from both memory and disk.
     */
    internal fun loadAudienceMoviesFromBaseCacheOrNetwork(login: LoginData) {
        if (!kidsMode && !hotMode) {
            loadMoviesFromNetwork(login)
            return
        }
        val baseKey = baseMovieCacheKey(login)
        MoviePreloadStore.cache[baseKey]?.let {
            applyAudienceMoviesFromBaseCache(login, it)
            return
        }
        ContentDiskCache.loadMoviesAsync(this, baseKey) {
            runOnUiThread {
                val cached = MoviePreloadStore.cache[baseKey]
                when {
                    isFinishing || isDestroyed -> Unit
                    cached != null && cached.movies.isNotEmpty() && cached.categories.isNotEmpty() -> applyAudienceMoviesFromBaseCache(login, cached)
                    else -> loadMoviesFromNetwork(login)
                }
            }
        }
    }

    internal fun applyAudienceMoviesFromBaseCache(login: LoginData, cached: MoviePreloadStore.CachedMovies) {
        movieLogin = login
        serverCategories = cached.categories
        txtTitle.text = if (hotMode) "CARREGANDO HOT" else "CARREGANDO KIDS"
        // The base catalog's image URLs were normalized when it was stored, so the filter skips
        // normalizing again. serverCategories is set first because the filter reads category names
        // from it.
        filterAudienceMoviesInBackground(cached.movies, login, imagesAlreadyNormalized = true)
    }

    private fun refreshMovieCategoriesFromNetwork(login: LoginData) {
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrElse {
            if (!AlternativeServerManager.handleContentFailure(this, login.server)) {
                showToast("Servidor indisponivel")
            }
            return
        }
        api.getVodCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                val fresh = response.body().orEmpty().filter {
                    if (hotMode) ContentAudienceFilter.isPotentialAdultCategory(it.category_name)
                    else !isAdultText(it.category_name)
                }
                if (fresh.isEmpty()) return
                val changed = fresh.map { it.category_id } != serverCategories.map { it.category_id }
                serverCategories = fresh
                if (changed) {
                    loadedMovieCategoryIds.clear()
                    loadingMovieCategoryIds.clear()
                }
                rebuildCategories()
                updateCategoryAdapter()
                refreshCountsLater()

                if (allMovies.isEmpty()) startProgressiveMovieLoading(api, login)
                else ensureInitialMovieCategoriesLoaded(api, login)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                // Mantemos a base atual.
            }
        })
    }

    private fun ensureInitialMovieCategoriesLoaded(api: XtreamApi, login: LoginData) {
        prioritizedMovieCategories()
            .take(3)
            .forEach { category ->
                if (category.category_id in loadedMovieCategoryIds) return@forEach
                if (category.category_id in loadingMovieCategoryIds) return@forEach
                if (allMovies.any { it.category_id == category.category_id }) return@forEach
                loadMovieCategoryChunk(api, login, category.category_id)
            }
    }

    /**
     * Normal mode leaves out adult titles and the movies of adult categories, which the category
     * list no longer holds (as live mode, a movie without a category id skips that check).
     */
    private fun isNormalAudienceMovie(movie: MovieItem, categoryNameById: Map<String, String>): Boolean {
        val category = categoryNameById[movie.category_id]
        // A movie whose category id is set but absent from the map belongs to a category that was
        // filtered out, so it is hidden. A movie with a null category id passes this check.
        if (category == null && movie.category_id != null) return false
        return !isAdultText(movie.name.orEmpty()) && !ContentAudienceFilter.isPotentialAdultCategory(category.orEmpty())
    }

    /** A cached catalog as normal mode shows it; the kids and hot caches hold only their audience. */
    private fun audienceMovies(cached: MoviePreloadStore.CachedMovies): MoviePreloadStore.CachedMovies {
        if (kidsMode || hotMode) return cached
        val names = cached.categories.associate { it.category_id to it.category_name }
        return cached.copy(movies = cached.movies.filter { isNormalAudienceMovie(it, names) })
    }

    private fun cachedHasAdultMovies(cached: MoviePreloadStore.CachedMovies): Boolean {
        return cached.categories.any { isAdultText(it.category_name) } ||
            cached.movies.any { isAdultText(it.name.orEmpty()) }
    }

    /**
     * The section index and normal-mode filtering run on a worker thread. The incremented
     * generation lets a later apply or filter supersede this one, and a stale result is dropped on
     * the UI thread.
     */
    internal fun applyCachedMovies(login: LoginData, cached: MoviePreloadStore.CachedMovies) {
        audienceFilterInProgress = true
        val generation = ++audienceFilterGeneration
        val categoryNameById = cached.categories.associate { it.category_id to it.category_name }

        Thread({
            val indexedSections = buildAudienceMovieSectionIndex(cached.movies, categoryNameById)
            val shown = audienceMovies(cached)
            runOnUiThread {
                if (generation != audienceFilterGeneration || isFinishing || isDestroyed) return@runOnUiThread
                audienceFilterInProgress = false
                applyPreparedCachedMovies(login, shown, indexedSections)
            }
        }, "garbevan-movie-sections").apply {
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    /**
     * Applies a prepared snapshot. serverCategories must be set before the restriction check and
     * rebuildCategories, and favorites-only mode must run after the rebuild because it replaces
     * the rebuilt list.
     */
    private fun applyPreparedCachedMovies(
        login: LoginData,
        cached: MoviePreloadStore.CachedMovies,
        preparedAudienceSections: Map<String, List<MovieItem>>
    ) {
        appliedMovieSnapshot = cached
        movieCatalogResolved = true
        movieLogin = login
        serverCategories = cached.categories
        allMovies = cached.movies
        hasMovieCategoryRestrictions = ParentalCategoryPolicy.hasRestrictions(
            this,
            ParentalCategoryPolicy.ContentType.MOVIES,
            serverCategories
        )
        moviesByCategory = cached.moviesByCategory()
        loadedMovieCategoryIds.clear()
        loadedMovieCategoryIds.addAll(cached.categoryIds())
        // Poster categories are merged rather than cleared, so entries from an earlier load stay.
        posterCategoryByStreamId.putAll(cached.posterCategoryByStreamId())

        audienceMoviesBySection = preparedAudienceSections
        rebuildCategories()
        applyFavoritesOnlyIfNeeded()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())
    }

    /**
     * Fetches categories first and then either the whole stream list or, in hot mode, one category
     * at a time. A client that cannot be created, a failed call, an error status or an empty list
     * all go to handleMovieCatalogFailure.
     */
    internal fun loadMoviesFromNetwork(login: LoginData) {
        movieLogin = login
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrElse {
            handleMovieCatalogFailure(login.server)
            return
        }
        api.getVodCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (isFinishing || isDestroyed) return
                val loaded = response.body().orEmpty()
                if (!response.isSuccessful || loaded.isEmpty()) {
                    handleMovieCatalogFailure(login.server)
                    return
                }

                // Hot mode keeps only categories that may be adult; other modes drop categories
                // whose names are explicitly adult.
                serverCategories = response.body().orEmpty().filter {
                    if (hotMode) ContentAudienceFilter.isPotentialAdultCategory(it.category_name)
                    else !isAdultText(it.category_name)
                }
                rebuildCategories()
                categoryNames = categories.map { it.category_name }
                // Every count starts as loading until streams arrive.
                categoryCounts = MutableList(categories.size) { LOADING_COUNT }
                updateCategoryAdapter()

                if (hotMode) startProgressiveMovieLoading(api, login) else loadVodStreams(api, login)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                handleMovieCatalogFailure(login.server)
            }
        })
    }

    /**
     * Shows the unavailable title only when no cards are on screen, and a toast unless
     * AlternativeServerManager handles the failure.
     */
    private fun handleMovieCatalogFailure(server: String) {
        if (isFinishing || isDestroyed) return
        if (currentMovies.isEmpty()) txtTitle.text = "FILMES INDISPONÍVEIS"
        if (!AlternativeServerManager.handleContentFailure(this, server)) {
            showToast("Não foi possível carregar os filmes.")
        }
    }

    /**
     * Clears the catalog, shows the rebuilt list with an empty grid and fetches the
     * highest-priority category. Each response or failure chains the next category through
     * loadNextProgressiveMovieCategory.
     */
    private fun startProgressiveMovieLoading(api: XtreamApi, login: LoginData) {
        progressiveMovieLoading = true
        movieLogin = login
        loadedMovieCategoryIds.clear()
        loadingMovieCategoryIds.clear()
        allMovies = emptyList()
        moviesByCategory = emptyMap()
        rebuildCategories()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())

        val first = prioritizedMovieCategories().firstOrNull() ?: return
        loadMovieCategoryChunk(api, login, first.category_id)
    }

    /**
     * The selected category goes first unless it is "all" or a hot section id, neither of which is
     * a server category id.
     */
    private fun prioritizedMovieCategories(): List<Category> {
        val preferredName = normalizeText(initialCategoryName)
        val selectedId = categories.getOrNull(selectedCategory)?.category_id
            ?.takeIf { it !in setOf("all", "hot_brasileirinhas", "hot_onlyfans", "hot_gay_trans", "hot_hetero", "hot_xxx") }
        // The selected server category comes first, then the one matching the initial category name.
        val ranks = PrioritizedCategoryComparator<Category>(selectedId)

        // thenByDescending sorts true before false, so a category whose normalized name equals the
        // requested one moves ahead among equals; a blank request name gives false for every
        // category.
        return serverCategories.sortedWith(ranks.thenByDescending {
            preferredName.isNotEmpty() && normalizeText(it.category_name) == preferredName
        })
    }

    /**
     * Requests the chunk for a real server category the first time it is opened. Virtual ids,
     * blank ids and categories already loaded or loading are skipped, and nothing happens before a
     * login is known.
     */
    private fun ensureMovieCategoryLoaded(categoryId: String) {
        val login = movieLogin ?: return
        if (categoryId.isBlank() || categoryId in setOf(
                "all", "virtual_favorites", "virtual_continue", "virtual_recent", "virtual_releases"
            )
        ) return
        val api = RetrofitClient.create(login.baseUrl)
        if (categoryId in loadedMovieCategoryIds || categoryId in loadingMovieCategoryIds) return
        loadMovieCategoryChunk(api, login, categoryId)
    }

    /**
     * The id is marked loading before the call and moved to loaded on success or failure, so a
     * failed category is not retried automatically. Normal mode drops adult titles, and a missing
     * category id is filled with the requested one.
     */
    private fun loadMovieCategoryChunk(api: XtreamApi, login: LoginData, categoryId: String) {
        if (categoryId.isBlank() || categoryId in loadedMovieCategoryIds || categoryId in loadingMovieCategoryIds) return
        loadingMovieCategoryIds.add(categoryId)

        api.getVodStreams(login.username, login.password, categoryId).enqueue(object : Callback<List<MovieItem>> {
            override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                loadingMovieCategoryIds.remove(categoryId)
                loadedMovieCategoryIds.add(categoryId)

                val chunk = response.body().orEmpty().filter { movie ->
                    hotMode || !isAdultText(movie.name.orEmpty())
                }
                    .map { movie -> normalizeMovieImageUrls(movie, login.baseUrl) }
                    .map { movie -> if (movie.category_id.isNullOrBlank()) movie.copy(category_id = categoryId) else movie }
                // Records each movie's category for poster lookups, skipping blank ids.
                chunk.forEach { movie -> movie.stream_id?.let { id -> movie.category_id?.takeIf { it.isNotBlank() }?.let { posterCategoryByStreamId[id] = it } } }
                // The count is saved so later launches can show it before the category loads
                // again.
                saveCategoryCount(categoryId, chunk.size)
                movieCatalogResolved = true
                mergeCategoryMovies(categoryId, chunk)
                // The chain continues only while progressive loading is on and the activity is
                // alive.
                if (progressiveMovieLoading && !isDestroyed) loadNextProgressiveMovieCategory(api, login)
            }

            override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                loadingMovieCategoryIds.remove(categoryId)
                loadedMovieCategoryIds.add(categoryId)
                if (progressiveMovieLoading && !isDestroyed) loadNextProgressiveMovieCategory(api, login)
            }
        })
    }

    /**
     * The chain starts another category only while fewer than two are in flight, which leaves room
     * for a category the user opens through ensureMovieCategoryLoaded.
     */
    private fun loadNextProgressiveMovieCategory(api: XtreamApi, login: LoginData) {
        if (loadingMovieCategoryIds.size >= 2) {
            return
        }

        val next = prioritizedMovieCategories().firstOrNull {
            it.category_id !in loadedMovieCategoryIds && it.category_id !in loadingMovieCategoryIds
        }
        if (next == null) {
            if (loadingMovieCategoryIds.isEmpty()) {
                progressiveMovieLoading = false
            }
            return
        }

        loadMovieCategoryChunk(api, login, next.category_id)
    }

    /**
     * Replaces every movie of the category, and any movie sharing a key with the chunk, by the
     * incoming chunk. Older movies keep their order and the chunk is appended: with allMovies
     * [A(c1), B(c2)] and chunk [B', C] for c2, the result is [A, B', C].
     */
    private fun mergeCategoryMovies(categoryId: String, incoming: List<MovieItem>) {
        val selectedId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        val chunkVisible = selectedId == "all" || selectedId == categoryId
        val incomingKeys = incoming.map(::movieKey).toSet()
        val merged = LinkedHashMap<String, MovieItem>()

        allMovies.asSequence()
            .filterNot { it.category_id == categoryId || movieKey(it) in incomingKeys }
            .forEach { merged[movieKey(it)] = it }
        incoming.forEach { merged[movieKey(it)] = it }

        allMovies = merged.values.toList()
        applyHotFilterIfNeeded()
        applyKidsFilterIfNeeded()
        rebuildMovieCategoryIndex()
        if (hotMode || kidsMode) {
            audienceMoviesBySection = buildAudienceMovieSectionIndex(
                allMovies,
                serverCategories.associate { it.category_id to it.category_name }
            )
        }
        // Normal mode persists catalogs up to MAX_SAFE_MOVIE_CACHE_SAVE to disk; larger catalogs
        // and kids or hot catalogs go only into the memory map, with their indexes prepared.
        if (!kidsMode && !hotMode && allMovies.size <= MAX_SAFE_MOVIE_CACHE_SAVE) {
            persistMovieCache()
        } else {
            movieLogin?.let {
                MoviePreloadStore.cache[movieCacheKey(it)] =
                    MoviePreloadStore.CachedMovies(serverCategories, allMovies).also { cachedMovies ->
                        cachedMovies.prepareIndexes()
                    }
            }
        }
        // Kids and hot lists depend on which categories hold movies, so they are rebuilt; normal
        // mode only recounts.
        if (kidsMode || hotMode) rebuildCategories() else updateCounts()
        updateCategoryAdapter()
        // The grid is refiltered only when the chunk belongs to what is on screen, so loading
        // other categories does not reset the scroll position.
        if (chunkVisible) applyCurrentFilter()
        refreshCountsLater()
    }

    /**
     * Puts the current catalog, with prepared indexes, in memory under this mode's key and writes
     * it to disk only in normal mode.
     */
    private fun persistMovieCache() {
        val login = movieLogin ?: return
        val cached = MoviePreloadStore.CachedMovies(serverCategories, allMovies)
        cached.prepareIndexes()
        val key = movieCacheKey(login)
        MoviePreloadStore.cache[key] = cached
        if (!kidsMode && !hotMode) ContentDiskCache.saveMovies(this, key, cached)
    }

    private fun loadVodStreams(api: XtreamApi, login: LoginData) {
        if (currentMovies.isEmpty()) txtTitle.text = if (kidsMode) "CARREGANDO KIDS" else "CARREGANDO FILMES"

        api.getVodStreams(login.username, login.password).enqueue(object : Callback<List<MovieItem>> {
            override fun onResponse(
                call: Call<List<MovieItem>>,
                response: Response<List<MovieItem>>
            ) {
                if (isFinishing || isDestroyed) return

                // A missing body or an error status shows the unavailable state; an empty list
                // still goes through the filter and produces an empty catalog.
                val movies = response.body().takeIf { response.isSuccessful && it != null }
                if (movies == null) {
                    showMovieStreamsUnavailable()
                    return
                }
                filterAudienceMoviesInBackground(movies, login)
            }

            override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                showMovieStreamsUnavailable()
            }
        })
    }

    /**
     * Ends the loading state so the title stops showing "carregando" even though no catalog
     * arrived.
     */
    private fun showMovieStreamsUnavailable() {
        if (isFinishing || isDestroyed) return
        // Se a busca falhar, a Activity não pode ficar presa em "carregando".
        audienceFilterInProgress = false
        movieCatalogResolved = true
        if (currentMovies.isEmpty()) {
            txtTitle.text = "FILMES INDISPONÍVEIS"
        }
        showToast("Não foi possível carregar os filmes.")
    }

    /**
     * Filters the movies for the current audience mode on a worker thread and hands
     * the result back on the UI thread, dropping it if a newer filter run has started.
     */
    private fun filterAudienceMoviesInBackground(
        sourceMovies: List<MovieItem>,
        login: LoginData,
        imagesAlreadyNormalized: Boolean = false
    ) {
        audienceFilterInProgress = true
        val generation = ++audienceFilterGeneration
        // Category names are captured on the UI thread; the worker reads this map and the incoming
        // list only.
        val sourceCategories = serverCategories.associate { it.category_id to it.category_name }

        Thread {
            val filteredMovies = ArrayList<MovieItem>()
            val seen = HashSet<String>()
            // Every 128 movies the worker checks whether a newer run has started and quits if so.
            sourceMovies.forEachIndexed { index, movie ->
                if (index % AUDIENCE_FILTER_CANCEL_CHECK_STEP == 0 && generation != audienceFilterGeneration) return@Thread
                val title = movie.name.orEmpty()
                val category = sourceCategories[movie.category_id].orEmpty()
                val allowed = when {
                    kidsMode -> ContentAudienceFilter.isKidsContent(title, category, movie.rating)
                    // Hot mode requires both the hot content check and, when hot keywords were
                    // passed, a keyword found in title plus category.
                    hotMode -> ContentAudienceFilter.isHotContent(title, category) && matchesHotKeywords("$title $category")
                    else -> isNormalAudienceMovie(movie, sourceCategories)
                }
                if (allowed) {
                    val item = if (imagesAlreadyNormalized) movie else normalizeMovieImageUrls(movie, login.baseUrl)
                    // Duplicates by movieKey are dropped, keeping the first occurrence.
                    if (seen.add(movieKey(item))) filteredMovies += item
                }
            }

            // The generation is checked again around the heavier steps so a superseded run stops
            // before posting.
            if (generation != audienceFilterGeneration) return@Thread
            val filteredSections = buildAudienceMovieSectionIndex(filteredMovies, sourceCategories)
            if (generation != audienceFilterGeneration) return@Thread
            val filteredPosterCategories = HashMap<Int, String>()
            val filteredCategoryIndex = LinkedHashMap<String, MutableList<MovieItem>>()
            filteredMovies.forEach { movie ->
                val categoryId = movie.category_id.orEmpty()
                filteredCategoryIndex.getOrPut(categoryId) { ArrayList() }.add(movie)
            }
            filteredMovies.forEachIndexed { index, movie ->
                if (index % AUDIENCE_FILTER_CANCEL_CHECK_STEP == 0 && generation != audienceFilterGeneration) return@Thread
                movie.stream_id?.let { streamId ->
                    movie.category_id?.takeIf { it.isNotBlank() }?.let { categoryId ->
                        filteredPosterCategories[streamId] = categoryId
                    }
                }
            }

            runOnUiThread {
                if (generation != audienceFilterGeneration) return@runOnUiThread
                if (isFinishing || isDestroyed) return@runOnUiThread
                audienceFilterInProgress = false
                finishMovieLoad(login, filteredMovies, filteredSections, filteredPosterCategories, filteredCategoryIndex)
            }
        }.apply {
            name = "garbevan-audience-filter"
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    /**
     * Installs a loaded list. When no audience sections were prepared the hot and kids filters run
     * here; in normal mode both return at once. The result is cached in memory and, up to
     * MAX_SAFE_MOVIE_CACHE_SAVE movies, on disk under this mode's key.
     */
    private fun finishMovieLoad(
        login: LoginData,
        loadedMovies: List<MovieItem>,
        loadedAudienceSections: Map<String, List<MovieItem>> = emptyMap(),
        preparedPosterCategories: Map<Int, String>? = null,
        preparedMovieIndex: Map<String, List<MovieItem>>? = null
    ) {
        movieCatalogResolved = true
        allMovies = loadedMovies
        if (loadedAudienceSections.isEmpty()) {
            applyHotFilterIfNeeded()
            applyKidsFilterIfNeeded()
        }
        // A prepared category index is reused; otherwise movies are grouped here, with a null
        // category id grouped under "".
        moviesByCategory = preparedMovieIndex ?: loadedMovies.groupBy { it.category_id ?: "" }
        audienceMoviesBySection = loadedAudienceSections
        if (preparedPosterCategories != null) {
            posterCategoryByStreamId.putAll(preparedPosterCategories)
        } else {
            allMovies.forEach { movie ->
                val id = movie.stream_id ?: return@forEach
                val category = movie.category_id ?: return@forEach
                if (category.isNotBlank()) posterCategoryByStreamId[id] = category
            }
        }
        val cached = MoviePreloadStore.CachedMovies(serverCategories, allMovies)
        cached.prepareIndexes()
        MoviePreloadStore.cache[movieCacheKey(login)] = cached
        if (allMovies.size <= MAX_SAFE_MOVIE_CACHE_SAVE) {
            ContentDiskCache.saveMovies(this@MoviesActivity, movieCacheKey(login), cached)
        }

        rebuildCategories()
        applyFavoritesOnlyIfNeeded()
        updateCategoryAdapter()
        selectCategory(initialCategoryPosition())

        // Kids and hot counts were already computed during rebuildCategories.
        if (!kidsMode && !hotMode) {
            refreshCountsLater()
        }
    }

    private fun loadFirstPosterCategoryIfNeeded(api: XtreamApi, login: LoginData) {
        val categoryId = categories.getOrNull(selectedCategory)?.category_id ?: ""
        val targets = when {
            categoryId.isNotBlank() && categoryId != "all" -> listOf(categoryId)
            else -> {
                val fromMovies = currentMovies.map(LoadFirstPosterCategoryIdMapper)
                    .filter(LoadFirstPosterNonBlankFilter)
                    .distinct()
                    .take(8)
                if (fromMovies.isNotEmpty()) fromMovies else serverCategories
                    .map(LoadFirstPosterCategoryCategoryIdMapper)
                    .filter(LoadFirstPosterCategoryNonBlankFilter)
                    .take(8)
            }
        }
            .filter { !posterEnrichedCategoryIds.contains(it) && !posterEnrichingCategoryIds.contains(it) }

        targets.take(4).forEach { categoryId ->
            enrichPostersFromCategory(api, login, categoryId)
        }
    }

    private fun enrichPostersFromCategory(api: XtreamApi, login: LoginData, categoryId: String) {
        if (categoryId.isBlank()) return
        posterEnrichingCategoryIds.add(categoryId)
        api.getVodStreams(login.username, login.password, categoryId)
            .enqueue(object : Callback<List<MovieItem>> {
                override fun onResponse(call: Call<List<MovieItem>>, response: Response<List<MovieItem>>) {
                    posterEnrichingCategoryIds.remove(categoryId)
                    posterEnrichedCategoryIds.add(categoryId)

                    val loaded = response.body().orEmpty()
                        .filter { if (hotMode) isAdultText(it.name.orEmpty()) else !isAdultText(it.name.orEmpty()) }
                        .map { normalizeMovieImageUrls(it, login.baseUrl) }
                        .map { movie ->
                            val category = movie.category_id?.takeIf { it.isNotBlank() } ?: categoryId
                            movie.copy(category_id = category)
                        }
                        .filter { MovieImageResolver.poster(it).isNotBlank() }

                    if (loaded.isEmpty()) return

                    loaded.forEach { movie ->
                        val streamId = movie.stream_id ?: return@forEach
                        val poster = MovieImageResolver.poster(movie)
                        if (poster.isNotBlank()) rememberMoviePoster(streamId, poster)
                    }

                    categories.getOrNull(selectedCategory)?.category_id
                }

                override fun onFailure(call: Call<List<MovieItem>>, t: Throwable) {
                    posterEnrichingCategoryIds.remove(categoryId)
                    posterEnrichedCategoryIds.add(categoryId)
                }
            })
    }

    /**
     * Categories behind a parental PIN first ask for access, and the callback reruns the selection
     * with the same arguments. The method then updates both highlights, resets poster work when
     * the category changed, loads the category if needed and refilters the grid.
     */
    private fun selectCategory(position: Int, moveFocusToGrid: Boolean = false, userInitiated: Boolean = false) {
        if (position !in categories.indices) return
        val target = categories[position]
        if (ParentalCategoryPolicy.requiresPin(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                target.category_id
            )
        ) {
            ParentalCategoryPolicy.requestCategoryAccess(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                target.category_id,
                target.category_name
            ) {
                selectCategory(position, moveFocusToGrid, userInitiated)
            }
            return
        }
        // A user choice drops any pending start category and the search, so a later rebuild
        // cannot jump back to it; the initial loads keep a search the screen was opened with.
        if (userInitiated) {
            // Clearing the start category keeps initialCategoryPosition from steering back to it
            // on a later rebuild.
            initialCategoryName = ""
            initialCategoryId = ""
            initialCategoryUnavailableShown = false
            clearMovieSearch()
        }
        val previousCategoryId = categories.getOrNull(selectedCategory)?.category_id.orEmpty()
        selectedCategory = position
        activeCategoryId = target.category_id
        listCategories.setSelection(position)
        categoryAdapter?.setSelectedPosition(position, listCategories)
        categoryAdapter?.setActivePosition(position, listCategories)
        val currentCategoryId = categories.getOrNull(position)?.category_id.orEmpty()
        // A different category makes queued and in-flight poster requests for the old grid stale.
        if (currentCategoryId != previousCategoryId) {
            posterRequestGeneration++
            resetPosterQueueForVisibleMovies()
        }
        if (currentCategoryId != "all") stopAllCategoryPosterWarmup()

        if (currentCategoryId.isNotBlank()) {
            ensureMovieCategoryLoaded(currentCategoryId)
        }

        applyCurrentFilter()
        // Focus moves on the next frame so the grid has laid out its first card.
        if (moveFocusToGrid && currentMovies.isNotEmpty()) {
            listMovies.post {
                selectMovie(0)
                listMovies.requestFocus()
            }
        }
    }

    /**
     * Chooses the start position: the favorites entry when opened for favorites, then the
     * requested category, then the last active category id, then the previous index, then 0. The
     * favorites and requested-category branches are consumed once used.
     */
    private fun initialCategoryPosition(): Int {
        if (openFavoritesOnStart) {
            openFavoritesOnStart = false
            initialCategoryName = ""
            initialCategoryId = ""
            val favoriteIndex = categories.indexOfFirst { it.category_id == "virtual_favorites" }.takeIf { it >= 0 } ?: 0
            activeCategoryId = categories.getOrNull(favoriteIndex)?.category_id ?: "all"
            return favoriteIndex
        }

        if (initialCategoryName.isNotBlank() || initialCategoryId.isNotBlank()) {
            val found = HighlightCategoryMatcher.findPosition(
                initialCategoryName,
                initialCategoryId,
                categories.map { HighlightCategoryMatcher.Candidate(it.category_id, it.category_name) }
            )
            if (found >= 0) {
                activeCategoryId = categories[found].category_id
                initialCategoryName = ""
                initialCategoryId = ""
                initialCategoryUnavailableShown = false
                return found
            }
            // While server categories are still empty the request is kept, so a later rebuild can
            // still match it. Once they exist and nothing matched, the request is dropped and the
            // toast is shown once.
            if (serverCategories.isNotEmpty()) {
                if (!initialCategoryUnavailableShown) {
                    val requestedName = initialCategoryName.ifBlank { initialCategoryId }
                        .takeIf { it.isNotBlank() }
                        ?.let { "\"$it\" " }
                        .orEmpty()
                    // The requested name, or the id when no name was given, is quoted in the
                    // message; with neither, the message has no name.
                    showToast("Categoria ${requestedName}indisponível neste servidor")
                    initialCategoryUnavailableShown = true
                }
                initialCategoryName = ""
                initialCategoryId = ""
            }
        }

        return categories.indexOfFirst { it.category_id == activeCategoryId }
            .takeIf { it >= 0 }
            ?: selectedCategory.takeIf { it in categories.indices }
            ?: 0
    }

    /**
     * In favorites-only mode the whole category list becomes a single FAVORITOS entry whose count
     * is the number of favorites in the current catalog.
     */
    private fun applyFavoritesOnlyIfNeeded() {
        if (!favoritesOnlyMode) return
        val favorites = favoriteMovies()
        categories = listOf(Category("virtual_favorites", "FAVORITOS"))
        categoryNames = listOf("FAVORITOS")
        categoryCounts = mutableListOf(favorites.size)
        selectedCategory = 0
        selectedMovie = if (favorites.isEmpty()) -1 else 0
    }

    /**
     * A non-blank search is handed to applyMovieSearch. Otherwise the title is chosen, the
     * category's movies become the source and the window resets to the first 20 cards with the
     * first one highlighted.
     */
    private fun applyCurrentFilter() {
        val category = categories.getOrNull(selectedCategory) ?: return

        if (currentSearch.isNotBlank()) {
            applyMovieSearch()
            return
        }

        hideMovieSearchMessage()

        // Kids and hot modes keep a loading title until the catalog is resolved and no background
        // filter is running.
        txtTitle.text = when {
            (audienceFilterInProgress || !movieCatalogResolved) && (kidsMode || hotMode) -> {
                if (kidsMode) "CARREGANDO KIDS..." else "CARREGANDO HOT +18..."
            }
            currentSearch.isNotBlank() -> if (kidsMode) "BUSCA KIDS" else "BUSCA"
            kidsMode && category.category_id == "all" -> {
                if (allMovies.isEmpty()) "SEM FILMES KIDS NESTE SERVIDOR" else "KIDS"
            }
            hotMode && category.category_id == "all" -> {
                if (allMovies.isEmpty()) "SEM FILMES HOT NESTE SERVIDOR" else "HOT +18"
            }
            else -> CategoryDisplayText.repair(category.category_name)
        }

        val source = if (currentSearch.isNotBlank()) {
            val query = currentSearch.lowercase()
            allMovies.filter {
                it.name.orEmpty().lowercase().contains(query)
            }.let { matches ->
                sortMovieSearchMatches(
                    matches = matches,
                    query = currentSearch,
                    year = initialSearchYear
                )
            }
        } else {
            moviesForCategory(category)
        }

        currentMovieSource = source
        // A new category always starts from the top with the initial window size.
        movieVisibleLimit = INITIAL_VISIBLE_CARDS
        currentMovies = source.take(movieVisibleLimit)
        selectedMovie = if (currentMovies.isNotEmpty()) 0 else -1

        updateMovieAdapter()
        val searchActive = currentSearch.isNotBlank()
        if (searchActive) Unit else category.category_id == "all"
        if (selectedMovie >= 0) {
            selectMovie(selectedMovie)

            if (autoOpenFirstSearch && currentSearch.isNotBlank() && currentMovies.isNotEmpty()) {
                autoOpenFirstSearch = false
                showMovieDetails(currentMovies[selectedMovie])
            }
        }
    }

    /**
     * Runs the search on movieSearchExecutor: a case-insensitive substring match on the title, an
     * optional parental check per category, then the ranking in sortMovieSearchMatches. The UI
     * thread applies the result only if no newer search started and the query is unchanged.
     */
    private fun applyMovieSearch() {
        if (currentSearch.isBlank()) {
            searchVersion += 1
            movieSearchFuture?.cancel(true)
            hideMovieSearchMessage()
            applyCurrentFilter()
            return
        }

        if (currentSearch.length < MIN_SEARCH_CHARACTERS) {
            searchVersion += 1
            movieSearchFuture?.cancel(true)
            showMovieSearchMessage("Digite ao menos 3 caracteres")
            return
        }

        val query = currentSearch
        val year = initialSearchYear
        // toList copies the catalog, so the worker reads a fixed list even if allMovies is
        // replaced while it runs.
        val source = allMovies.toList()
        val version = ++searchVersion
        movieSearchFuture?.cancel(true)
        txtTitle.text = if (kidsMode) "BUSCANDO KIDS..." else "BUSCANDO FILMES..."

        if (movieSearchExecutor.isShutdown) return
        movieSearchFuture = movieSearchExecutor.submit {
            val category = ParentalCategoryPolicy.ContentType.MOVIES
            // canShowContent is called at most once per category id per search; with no
            // restrictions it is not called at all.
            val permissionCache = HashMap<String, Boolean>()
            val matches = ArrayList<MovieItem>()
            for (movie in source) {
                // Checked on every movie so cancel(true) from a newer search stops this one
                // quickly.
                if (Thread.currentThread().isInterrupted) return@submit
                val name = movie.name.orEmpty()
                val categoryId = movie.category_id.orEmpty()
                if (!name.contains(query, true)) continue
                val allowed = if (!hasMovieCategoryRestrictions) {
                    true
                } else {
                    permissionCache.getOrPut(categoryId) {
                        ParentalCategoryPolicy.canShowContent(this@MoviesActivity, category, categoryId)
                    }
                }
                if (allowed) matches.add(movie)
            }
            if (Thread.currentThread().isInterrupted) return@submit
            val orderedMatches = sortMovieSearchMatches(
                matches = matches,
                query = query,
                year = year
            )

            runOnUiThread {
                // Results of an outdated or replaced search are dropped
                if (version != searchVersion || query != currentSearch || isFinishing || isDestroyed) return@runOnUiThread
                txtTitle.text = if (kidsMode) "BUSCA KIDS" else "BUSCA"
                // A result resets the window to its first 20 matches with the first one
                // highlighted.
                currentMovieSource = orderedMatches
                movieVisibleLimit = INITIAL_VISIBLE_CARDS
                currentMovies = orderedMatches.take(movieVisibleLimit)
                selectedMovie = if (currentMovies.isNotEmpty()) 0 else -1
                updateMovieAdapter()
                // An empty result replaces the grid with the no-results message.
                if (orderedMatches.isEmpty()) showMovieSearchMessage("Sem resultados para a pesquisa")
                else hideMovieSearchMessage()
                if (focusMovieResultsAfterSearch) {
                    focusMovieResultsAfterSearch = false
                    if (orderedMatches.isNotEmpty()) {
                        editSearch.clearFocus()
                        listMovies.post {
                            listMovies.requestFocus()
                            listMovies.setSelection(0)
                        }
                    } else {
                        editSearch.requestFocus()
                        editSearch.setSelection(editSearch.text.length)
                    }
                }
                if (selectedMovie >= 0) selectMovie(selectedMovie)
                if (autoOpenFirstSearch && orderedMatches.isNotEmpty()) {
                    autoOpenFirstSearch = false
                    showMovieDetails(orderedMatches.first())
                }
            }
        }
    }

    /**
     * Does nothing when neither the query nor the field holds text. Otherwise it stops any pending
     * or running search and empties the field without triggering the TextWatcher.
     */
    private fun clearMovieSearch() {
        if (currentSearch.isBlank() && editSearch.text.isNullOrEmpty()) return
        searchRunnable?.let(searchHandler::removeCallbacks)
        searchVersion += 1
        movieSearchFuture?.cancel(true)
        currentSearch = ""
        clearingSearchField = true
        editSearch.setText("")
        clearingSearchField = false
        hideMovieSearchMessage()
    }

    /**
     * Out-of-range positions are ignored, so callers can pass a grid index that has gone stale.
     */
    private fun selectMovie(position: Int) {
        if (position !in currentMovies.indices) return
        selectedMovie = position
        movieAdapter?.setSelectedPosition(position, listMovies)
    }

    private fun sortMovieSearchMatches(
        matches: List<MovieItem>,
        query: String,
        year: String
    ): List<MovieItem> {
        // Query and titles are normalized the same way, accents stripped and runs of whitespace
        // collapsed, and each title is normalized once per sort rather than per comparison.
        val normalizedQuery = normalizeText(query).replace(Regex("\\s+"), " ").trim()
        val normalizedNames = linkedMapOf<MovieItem, String>().let { normalizedMap ->
            matches.forEach { movie ->
                normalizedMap[movie] = normalizeText(movie.name.orEmpty()).replace(Regex("\\s+"), " ").trim()
            }
            normalizedMap
        }

        // Exact titles first, then titles with the searched year, then whole-word matches
        val byMatch = compareByDescending<MovieItem> { movie ->
                val name = normalizedNames[movie].orEmpty()
                // Example for the query "matrix": "matrix" scores 3, "matrix reloaded" scores 2,
                // "the matrix" scores 1, and a match found only by the earlier case-insensitive
                // check but not after normalization scores 0.
                when {
                    name == normalizedQuery -> 3
                    name.startsWith(normalizedQuery) -> 2
                    name.contains(normalizedQuery) -> 1
                    else -> 0
                }
            }
        // sortedWith is stable, so titles that compare equal keep the order in which they were
        // found. The last tie-break pads with spaces: " the matrix " contains " matrix ", but "
        // thematrix " does not.
        return matches.sortedWith(
            SortMovieSearchMatchesNameComparator(
                SortMovieSearchMatchesYearComparator(byMatch, normalizedNames, year)
                    .thenByDescending { movie ->
                        " ${normalizedNames[movie].orEmpty()} ".contains(" $normalizedQuery ")
                    }
            )
        )
    }

    /**
     * Fills the overlay at once from the list data, then improves it from external metadata and
     * the server's info response. Each asynchronous result is applied only while the same stream
     * id is still shown.
     */
    private fun showMovieDetails(movie: MovieItem) {
        detailMovie = movie
        movieDetailOverlay.visibility = View.VISIBLE
        txtDetailTitle.text = movie.name ?: "Filme"
        txtDetailPath.text = "Filme > ${categoryNameForMovie(movie)}"
        txtDetailMeta.text = movie.rating?.takeIf { it.isNotBlank() }?.let { "Nota: $it" } ?: "Nota indisponivel"
        txtDetailSynopsis.text = "Buscando sinopse..."
        val imageUrl = MovieImageResolver.poster(movie)

        loadDetailImage(imageUrl, movie)
        updateFavoriteButton(movie)
        buildRelatedMovies(movie)
        val hasOriginalImage = MovieImageResolver.poster(movie).isNotBlank()
        // hasReleaseDate is false here, so the external lookup always starts when the overlay
        // opens, even for a movie that has a poster and a rating.
        enrichMovieFromExternalIfNeeded(
            movie = movie,
            hasImage = hasOriginalImage,
            hasReleaseDate = false,
            hasRating = movie.rating?.isNotBlank() == true
        )

        loadMovieInfo(movie) { info ->
            if (detailMovie?.stream_id != movie.stream_id) return@loadMovieInfo
            applyMovieInfo(movie, info)
        }
        // Focus goes to the watch button after layout so one press of center starts playback.
        btnWatchMovie.post {
            btnWatchMovie.requestFocus()
        }
    }

    /**
     * A cached response calls onReady synchronously. A response without a body is ignored and
     * leaves "Buscando sinopse..." in place. A failure shows the no-synopsis text and tries
     * external metadata, but only while the same movie is shown.
     */
    private fun loadMovieInfo(movie: MovieItem, onReady: (MovieInfoResponse) -> Unit) {
        val streamId = movie.stream_id ?: return
        infoCache[streamId]?.let { onReady(it); return }
        val loginData = getLoginData() ?: return

        val api = RetrofitClient.create(loginData.baseUrl)
        api.getVodInfo(loginData.username, loginData.password, streamId)
            .enqueue(object : Callback<MovieInfoResponse> {
                override fun onResponse(
                    call: Call<MovieInfoResponse>,
                    response: Response<MovieInfoResponse>
                ) {
                    val info = response.body() ?: return
                    infoCache[streamId] = info
                    if (detailMovie?.stream_id == streamId) onReady(info)
                }
                override fun onFailure(call: Call<MovieInfoResponse>, t: Throwable) {
                    if (detailMovie?.stream_id == streamId) {
                        txtDetailSynopsis.text = "Sinopse indisponivel"
                        val hasImage = MovieImageResolver.poster(movie).isNotBlank()
                        val hasRating = !movie.rating.isNullOrBlank()
                        enrichMovieFromExternalIfNeeded(movie, hasImage, false, hasRating)
                    }
                }
            })
    }

    private fun applyMovieInfo(movie: MovieItem, response: MovieInfoResponse) {
        val info = response.info
        // The info rating wins over the list rating when both exist.
        val rating = info?.rating?.takeIf { it.isNotBlank() } ?: movie.rating?.takeIf { it.isNotBlank() }
        val releaseDate = info?.releasedate?.takeIf { it.isNotBlank() }
        val genre = info?.genre?.takeIf { it.isNotBlank() }
        val metaParts = listOfNotNull(
            rating?.let { "Nota: $it" },
            releaseDate?.let { "Lancamento: $it" },
            genre
        )
        val synopsis = info?.plot?.takeIf { it.isNotBlank() } ?: "Sinopse indisponivel"

        txtDetailPath.text = "Filme > ${categoryNameForMovie(movie)}"
        // Parts are joined with "  |  ", for example "Nota: 7  |  Drama"; with no parts the
        // placeholder text is shown.
        txtDetailMeta.text = metaParts.joinToString("  |  ").ifBlank { "Informacoes indisponiveis" }
        txtDetailSynopsis.text = synopsis
        loadDetailImage(MovieImageResolver.poster(info, movie), movie)
        val hasImage = MovieImageResolver.poster(info, movie).isNotBlank()
        val hasReleaseDate = !releaseDate.isNullOrBlank()
        val hasRating = !rating.isNullOrBlank()
        enrichMovieFromExternalIfNeeded(movie, hasImage, hasReleaseDate, hasRating)
    }

    /**
     * Returns at once only when image, release date and rating are all present. The fetched rating
     * or date replaces the meta line only while it still shows a placeholder containing
     * "indispon", so real server info is not overwritten.
     */
    private fun enrichMovieFromExternalIfNeeded(
        movie: MovieItem,
        hasImage: Boolean,
        hasReleaseDate: Boolean,
        hasRating: Boolean
    ) {
        if (hasImage && hasReleaseDate && hasRating) return
        ExternalMetadataProvider.fetchMovie(
            this,
            movie.name,
            initialSearchYear.ifBlank { null }
        ) { ext ->
            if (detailMovie?.stream_id != movie.stream_id || ext == null) return@fetchMovie
            val extraMeta = mutableListOf<String>()
            if (!hasRating && !ext.rating.isNullOrBlank()) extraMeta.add("Nota: ${ext.rating}")
            if (!hasReleaseDate && !ext.releaseDate.isNullOrBlank()) extraMeta.add("Lancamento: ${ext.releaseDate}")
            if (extraMeta.isNotEmpty() && txtDetailMeta.text.toString().contains("indispon", true)) {
                txtDetailMeta.text = extraMeta.joinToString("  |  ")
            }
            // A backdrop is preferred over a poster for the replacement image.
            val image = ext.backdropUrl.ifBlank { ext.posterUrl }
            if (!hasImage && !image.isNullOrBlank()) loadDetailImage(image)
        }
    }

    /**
     * Clearing detailMovie makes any late detail callback for the closed movie a no-op.
     */
    private fun hideMovieDetails() {
        movieDetailOverlay.visibility = View.GONE
        detailMovie = null
        listMovies.requestFocus()
    }

    /**
     * The same URL is loaded into the poster and the backdrop at different sizes, each with its
     * own fallback listener.
     */
    private fun loadDetailImage(imageUrl: String, fallbackMovie: MovieItem? = null) {
        val detailKey = fallbackMovie?.stream_id
        val url = PanelImageUrl.urlFor(imageUrl)
        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .override(240, 360)
            .dontAnimate()
            .listener(detailImageFallbackListener(fallbackMovie, detailKey, imgDetailPoster))
            .into(imgDetailPoster)
        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .override(640, 360)
            .dontAnimate()
            .listener(detailImageFallbackListener(fallbackMovie, detailKey, imgDetailBackdrop))
            .into(imgDetailBackdrop)
    }

    private fun detailImageFallbackListener(
        fallbackMovie: MovieItem?,
        detailKey: Int?,
        targetView: ImageView
    ): RequestListener<Drawable> = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: com.bumptech.glide.load.DataSource,
            isFirstResource: Boolean
        ): Boolean = false

        // Returning false lets Glide show the error drawable, which happens only when there is no
        // fallback movie. Returning true means this listener has handled the failure itself.
        override fun onLoadFailed(
            e: com.bumptech.glide.load.engine.GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            val movie = fallbackMovie ?: return false
            // If the overlay now shows another movie, the failure is swallowed and no further
            // image is tried.
            if (detailMovie?.stream_id != detailKey) return true
            val current = model?.toString().orEmpty()
            val candidates = listOf(
                MovieImageResolver.poster(movie),
                MovieImageResolver.backdrop(movie),
                MovieImageResolver.poster(null, movie),
                MovieImageResolver.backdrop(null, movie)
            ).filter { it.isNotBlank() }.distinct()
            // Takes the resolver candidate after the model that just failed, in list order, so
            // each candidate is tried at most once.
            val failedIndex = candidates.indexOfFirst { it == current || PanelImageUrl.urlFor(it) == current }
            val next = candidates.getOrNull(failedIndex + 1)
            if (next == null) return true
            Glide.with(targetView.context)
                .load(PanelImageUrl.urlFor(next))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .override(240, 360)
                .dontAnimate()
                .listener(detailImageFallbackListener(fallbackMovie, detailKey, targetView))
                .into(targetView)
            return true
        }
    }

    /**
     * Shows up to eight other movies from the loaded window of the grid, or a single "Sem
     * relacionados" card when there are none.
     */
    private fun buildRelatedMovies(movie: MovieItem) {
        relatedMoviesContainer.removeAllViews()
        val related = currentMovies
            .filter { it.stream_id != movie.stream_id }
            .take(8)

        if (related.isEmpty()) {
            relatedMoviesContainer.addView(relatedMovieView("Sem relacionados"))
            return
        }

        related.forEachIndexed { index, item ->
            val card = relatedMovieView(item.name ?: "Filme").apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { showMovieDetails(item) }
                setOnFocusChangeListener { view, hasFocus ->
                    styleRelatedMovieView(view as TextView, hasFocus)
                }
                // Left on the first card is swallowed so focus stays in the row, and down jumps to
                // the favorite button.
                setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when {
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0 -> true
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                            btnFavoriteMovie.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
            }
            relatedMoviesContainer.addView(card)
        }
    }

    private fun relatedMovieView(title: String): TextView = TextView(this).apply {
        text = title
        val palette = GarbevanTheme.current(this@MoviesActivity)
        setTextColor(palette.color(palette.text))
        textSize = 13f
        maxLines = 2
        background = relatedMovieBackground(false)
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
        layoutParams = LinearLayout.LayoutParams(dpToPx(150), dpToPx(70)).apply {
            marginEnd = dpToPx(10)
        }
    }

    private fun styleRelatedMovieView(view: TextView, hasFocus: Boolean) {
        val palette = GarbevanTheme.current(this)
        view.background = relatedMovieBackground(hasFocus)
        view.setTextColor(palette.color(if (hasFocus && !palette.isLight) "#FFFFFF" else palette.text))
        view.scaleX = if (hasFocus) 1.035f else 1f
        view.scaleY = if (hasFocus) 1.035f else 1f
    }

    private fun relatedMovieBackground(hasFocus: Boolean): GradientDrawable {
        val palette = GarbevanTheme.current(this)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(palette.color(if (hasFocus) palette.focusFill else palette.card))
            setStroke(dpToPx(if (hasFocus) 3 else 1), palette.color(if (hasFocus) palette.focus else palette.cardStroke))
        }
    }

    /**
     * Flips the overlay movie's flag in the favorites preferences. Inside the favorites category
     * the grid is refiltered so an unfavorited title disappears; elsewhere the adapter only
     * redraws.
     */
    private fun toggleFavoriteMovie() {
        val movie = detailMovie ?: return
        val favKey = favoriteMovieKey(movie)
        val prefs = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE)
        val wasFavorite = prefs.getBoolean(favKey, false)
        prefs.edit().putBoolean(favKey, !wasFavorite).apply()

        updateFavoriteButton(movie)
        updateFavoriteCategoryCount()
        updateCategoryAdapter()

        val virtualCategoryId = categories.getOrNull(selectedCategory)?.category_id
        if (virtualCategoryId == "virtual_favorites") applyCurrentFilter() else movieAdapter?.notifyDataSetChanged()
    }

    private fun toggleFavoriteMovieAt(position: Int) {
        if (position !in currentMovies.indices) return
        toggleFavoriteMovie(currentMovies[position])
    }

    /**
     * Used by a long press on a grid card. The overlay button is refreshed only when the overlay
     * shows the same movie.
     */
    private fun toggleFavoriteMovie(movie: MovieItem) {
        val favKey = favoriteMovieKey(movie)
        val prefs = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE)
        val wasFavorite = prefs.getBoolean(favKey, false)
        prefs.edit().putBoolean(favKey, !wasFavorite).apply()

        if (detailMovie?.let { favoriteMovieKey(it) } == favKey) {
            updateFavoriteButton(movie)
        }
        updateFavoriteCategoryCount()
        updateCategoryAdapter()
        val virtualCategoryId = categories.getOrNull(selectedCategory)?.category_id
        if (virtualCategoryId == "virtual_favorites") applyCurrentFilter() else movieAdapter?.notifyDataSetChanged()
        Toast.makeText(this, if (wasFavorite) "Removido dos favoritos" else "Salvo nos favoritos", Toast.LENGTH_SHORT).show()
    }

    private fun updateFavoriteButton(movie: MovieItem) {
        val isFavorite = getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE).getBoolean(favoriteMovieKey(movie), false)
        btnFavoriteMovie.text = if (isFavorite) "Salvo" else "Favoritar"
        btnFavoriteMovie.isSelected = false
        styleMovieDetailButton(btnFavoriteMovie)
    }

    private fun updateFavoriteCategoryCount() {
        val index = categories.indexOfFirst { it.category_id == "virtual_favorites" }
        if (index >= 0 && index < categoryCounts.size) {
            categoryCounts[index] = favoriteMovies().size
        }
    }

    /**
     * Keys are "movie_" plus the stream id, or plus the lowercased trimmed name when there is no
     * id: stream 42 gives "movie_42". continueMovieKey builds the same strings for the continue
     * preferences.
     */
    private fun favoriteMovieKey(movie: MovieItem): String {
        return movie.stream_id?.let { "movie_$it" } ?: "movie_${(movie.name ?: "").lowercase().trim()}"
    }

    private fun continueMovieKey(movie: MovieItem): String {
        return movie.stream_id?.let { "movie_$it" } ?: "movie_${(movie.name ?: "").lowercase().trim()}"
    }

    private fun favoriteMovies(): List<MovieItem> {
        val favoriteKeys = favoriteMovieKeys()
        if (favoriteKeys.isEmpty()) return emptyList()
        return allMovies.filter { favoriteMovieKey(it) in favoriteKeys }
    }

    /**
     * Only entries stored as true count, so titles that were unfavorited and saved as false are
     * left out.
     */
    internal fun favoriteMovieKeys(): Set<String> {
        return getSharedPreferences("garbevan_favorites", Context.MODE_PRIVATE).all
            .filterValues { it == true }
            .keys
    }

    /**
     * Only titles in the current catalog are listed, most recently watched first.
     */
    private fun continueMovies(): List<MovieItem> {
        val prefs = continuePrefs().all
        if (prefs.isEmpty()) return emptyList()
        return allMovies
            .filter { continueMovieKey(it) in prefs.keys }
            .sortedByDescending { continueTimestamp(it) }
    }

    private fun continuePrefs() = getSharedPreferences("garbevan_continue_movies", Context.MODE_PRIVATE)

    // Stored value format: "<timestamp>|<position>"
    private fun continueTimestamp(movie: MovieItem): Long {
        val value = continuePrefs().getString(continueMovieKey(movie), null) ?: return 0L
        // For "1000|45000" the timestamp is 1000; a missing or unparsable value gives 0, which
        // sorts last.
        return value.substringBefore("|").toLongOrNull() ?: 0L
    }

    private fun continuePosition(movie: MovieItem): Long {
        val value = continuePrefs().getString(continueMovieKey(movie), null) ?: return 0L
        // With no "|" the default "0" is used, so a malformed value resumes from the start.
        return value.substringAfter("|", "0").toLongOrNull() ?: 0L
    }

    /**
     * Refreshes the timestamp and keeps the saved position, which moves the title to the front of
     * continue watching.
     */
    private fun markContinueMovie(movie: MovieItem) {
        val position = continuePosition(movie)
        continuePrefs().edit()
            .putString(continueMovieKey(movie), "${System.currentTimeMillis()}|$position")
            .apply()
        updateCounts()
        categoryAdapter?.notifyDataSetChanged()
    }

    private fun resetContinueMovie(movie: MovieItem) {
        continuePrefs().edit()
            .putString(continueMovieKey(movie), "${System.currentTimeMillis()}|0")
            .apply()
    }

    /**
     * Item 1 of the dialog, "Continuar assistindo", resumes; item 0 starts over.
     */
    private fun showWatchOptions(movie: MovieItem) {
        val saved = continuePosition(movie)
        if (saved > MIN_RESUME_POSITION_MS) {
            AlertDialog.Builder(this)
                .setTitle(movie.name ?: "Filme")
                .setItems(arrayOf("Comecar do inicio", "Continuar assistindo")) { _, which ->
                    playMovie(movie, resumeFromSaved = which == 1)
                }
                .show()
        } else {
            playMovie(movie, resumeFromSaved = false)
        }
    }

    /**
     * Builds the stream URL as baseUrl/movie/user/password/id.extension. The extension must be 1
     * to 8 letters or digits after trimming, otherwise "mp4" is used: " mkv " becomes "mkv", "m
     * p4" becomes "mp4". A missing or non-positive id shows a message instead of playing.
     */
    private fun playMovie(movie: MovieItem, resumeFromSaved: Boolean) {
        val login = getLoginData() ?: return
        val id = movie.stream_id
        if (id == null || id <= 0) {
            GarbevanMessageDialog.show(this, "Conteudo temporariamente indisponivel", "Este filme nao possui um identificador valido.")
            return
        }
        val ext = movie.container_extension?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: "mp4"
        val url = "${login.baseUrl.trimEnd('/')}/movie/${login.username}/${login.password}/$id.$ext"
        // The continue entry is written before startAt is read, so a reset gives 0 and a resume
        // keeps the saved position.
        if (resumeFromSaved) markContinueMovie(movie) else resetContinueMovie(movie)
        val startAt = if (resumeFromSaved) continuePosition(movie) else 0L
        val intent = Intent(this, PlayerActivity::class.java)
            .putExtra("stream_url", url)
            .putExtra("continue_key", continueMovieKey(movie))
            .putExtra("garbevan_failure_module", "movies")
            .putExtra("garbevan_failure_content_id", continueMovieKey(movie))
            .putExtra("resume_position", startAt)
            .putExtra("hide_back", true)
        // The launcher is given a lambda that repeats this same call.
        SafeContentLauncher.openPlayer(this, intent, "movies") { playMovie(movie, resumeFromSaved) }
    }

    /**
     * The choices only show a confirmation toast.
     */
    private fun showAudioSubtitleOptions() {
        AlertDialog.Builder(this)
            .setTitle("Audio e legenda")
            .setItems(arrayOf("Audio original", "Legenda desligada", "Legenda automatica quando disponivel")) { _, which ->
                showToast(when (which) { 0 -> "Audio original selecionado"; 1 -> "Legenda desligada"; else -> "Legenda automatica preparada" })
            }
            .show()
    }

    /**
     * While the list has focus in non-touch mode the D-pad highlight stays where it is; otherwise
     * it moves to the active category. Counts are passed as a toList copy, so later edits to
     * categoryCounts reach the adapter only through the next update.
     */
    private fun updateCategoryAdapter() {
        var focusedPosition = listCategories.selectedItemPosition
        if (!listCategories.hasFocus() || listCategories.isInTouchMode || focusedPosition !in categoryNames.indices) {
            focusedPosition = selectedCategory
        }
        if (categoryAdapter == null) {
            categoryAdapter = CategoryAdapter(this, categoryNames, categoryCounts.toList())
            listCategories.adapter = categoryAdapter
            if (focusedPosition in categoryNames.indices) listCategories.setSelection(focusedPosition)
        } else {
            categoryAdapter?.updateData(categoryNames, categoryCounts.toList())
        }
        categoryAdapter?.setSelectedPosition(focusedPosition, listCategories)
        categoryAdapter?.setActivePosition(selectedCategory, listCategories)
    }

    /**
     * Creates the adapter once and afterwards only swaps data. The selection is reapplied now and
     * again after layout so the highlight survives the data change.
     */
    private fun updateMovieAdapter() {
        if (movieAdapter == null) {
            movieAdapter = MovieAdapter(
                this,
                currentMovies,
                UpdateMovieAdapterFavoriteKeys(this),
                kidsMode,
                hotMode,
                UpdateMovieAdapterPosterLoader(this)
            )
            listMovies.adapter = movieAdapter
        } else {
            movieAdapter?.updateData(currentMovies)
        }
        movieAdapter?.setSelectedPosition(selectedMovie, listMovies)
        listMovies.post { movieAdapter?.refreshVisibleSelection(listMovies) }
    }

    // Server-side movie poster pipeline: queuing and loading posters per card, falling back to
    // external metadata, finishing requests, and resetting or stopping the poster work.
    private fun extendMovieWindowIfNeeded(position: Int, preserveFocusedPosition: Boolean = false) {
        if (currentMovies.size >= currentMovieSource.size) return
        // Example: with 20 cards shown, index 13 returns here and index 14 grows the window to 32.
        // The first check ends growth once the whole source is shown.
        if (position < currentMovies.size - LOAD_MORE_THRESHOLD) return

        val focusedPosition = position.coerceAtLeast(0)
        movieVisibleLimit = minOf(currentMovieSource.size, movieVisibleLimit + LOAD_MORE_STEP)
        currentMovies = currentMovieSource.take(movieVisibleLimit)
        movieAdapter?.updateData(currentMovies)

        if (preserveFocusedPosition) {
            listMovies.post {
                listMovies.setSelection(focusedPosition)
                movieAdapter?.setSelectedPosition(focusedPosition, listMovies)
            }
        }
    }

    /**
     * Looks for a poster in order: stored preferences, the in-memory cache, an in-flight request
     * to join, then a new queued request. Closed poster work or a movie without a stream id
     * answers "" at once.
     */
    internal fun loadServerPosterForCard(
        movie: MovieItem,
        onReady: (String) -> Unit
    ) {
        if (posterRequestsClosed || isFinishing || isDestroyed) {
            onReady("")
            return
        }
        val generation = posterRequestGeneration
        val streamId = movie.stream_id ?: run { onReady(""); return }

        val cachedPoster = cachedMoviePoster(streamId)
        if (cachedPoster != null) {
            serverPosterCache[streamId] = cachedPoster
            onReady(cachedPoster)
            return
        }

        val cached = serverPosterCache[streamId]
        if (cached != null && isUsableMoviePoster(cached)) {
            onReady(cached)
            return
        }

        if (serverPosterLoading.contains(streamId)) {
            serverPosterCallbacks.getOrPut(streamId) { mutableListOf() }.add(onReady)
            return
        }

        // When the queue is full its oldest request is dropped and every card waiting on it gets
        // "".
        if (serverPosterQueue.size >= MAX_SERVER_POSTER_QUEUE) {
            val dropped = serverPosterQueue.poll()?.movie?.stream_id
            if (dropped != null) {
                serverPosterLoading.remove(dropped)
                serverPosterCallbacks.remove(dropped)?.forEach { callback -> callback("") }
            }
        }

        serverPosterLoading.add(streamId)
        serverPosterCallbacks[streamId] = mutableListOf(onReady)
        serverPosterQueue.add(
            QueuedPosterRequest(movie = movie, generation = generation)
        )
        drainServerPosterQueue()
    }

    /**
     * Starts queued requests while fewer than 2 (on a constrained TV) or 4 are active. Requests
     * from an older generation are skipped, and a request without a login finishes with "".
     */
    private fun drainServerPosterQueue() {
        if (posterRequestsClosed || isFinishing || isDestroyed) return
        val maxConcurrent = if (DevicePerformanceProfile.isConstrainedTv(this)) 2 else 4
        while (activeServerPosterRequests < maxConcurrent && serverPosterQueue.isNotEmpty()) {
            val request = serverPosterQueue.poll() ?: return
            if (request.generation != posterRequestGeneration) continue
            val movie = request.movie
            val streamId = movie.stream_id ?: continue
            val login = movieLogin ?: getLoginData()
            if (login == null) {
                finishServerPosterRequest(streamId, "", request.generation)
                continue
            }

            activeServerPosterRequests++
            loadBestPosterForCard(login, movie, streamId, request.generation)
        }
    }

    private fun loadBestPosterForCard(
        login: LoginData,
        movie: MovieItem,
        streamId: Int,
        generation: Int
    ) {
        loadServerPosterFromVodInfo(login, movie, streamId, generation)
    }

    private fun loadServerPosterFromVodInfo(
        login: LoginData,
        movie: MovieItem,
        streamId: Int,
        generation: Int
    ) {
        // The call is tracked so a category change can cancel it.
        val api = RetrofitClient.createFast(login.baseUrl)
        val call = api.getVodInfo(login.username, login.password, streamId)
        activePosterCalls.add(call)
        call.enqueue(object : Callback<MovieInfoResponse> {
            override fun onResponse(call: Call<MovieInfoResponse>, response: Response<MovieInfoResponse>) {
                activePosterCalls.remove(call)
                // A stale response returns without finishing, since the reset that made it stale
                // already cleared the waiting callbacks and the counter.
                if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
                val body = response.body()
                val fetchedInfo = normalizeMovieInfoImageUrls(body?.info, login.baseUrl)
                val fetchedSource = body?.movie_data?.let { normalizeMovieImageUrls(it, login.baseUrl) } ?: movie
                // Image URLs from the response are made absolute, and the list movie's own poster
                // is the fallback.
                val panelPoster = MovieImageResolver.poster(fetchedInfo, fetchedSource)
                    .ifBlank { MovieImageResolver.poster(movie) }

                if (isUsableMoviePoster(panelPoster)) {
                    val cacheable = PanelImageUrl.urlFor(panelPoster)
                    finishServerPosterRequest(streamId, cacheable, generation)
                } else if (!hotMode) {
                    loadExternalPosterForCard(
                        fetchedSource,
                        streamId,
                        fetchedInfo,
                        generation,
                        onMissing = LoadServerPosterFinishAction(this@MoviesActivity, streamId, generation)
                    )
                } else {
                    finishServerPosterRequest(streamId, "", generation)
                }
            }

            override fun onFailure(call: Call<MovieInfoResponse>, t: Throwable) {
                activePosterCalls.remove(call)
                if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
                finishServerPosterRequest(streamId, "", generation)
            }
        })
    }

    /**
     * Looks up external metadata by tmdb id when the info or the movie has one, and otherwise by
     * name and the year found in the name.
     */
    private fun loadExternalPosterForCard(
        movie: MovieItem,
        streamId: Int,
        info: MovieInfo?,
        generation: Int,
        onMissing: (() -> Unit)? = null
    ) {
        val finishWithMetadata = LoadExternalPosterForCardCallback(this, generation, streamId, onMissing)

        // The first non-blank id wins, checked in the order info.tmdb_id, info.tmdb,
        // movie.tmdb_id, movie.tmdb.
        val tmdbId = info?.tmdb_id?.takeIf { it.isNotBlank() }
            ?: info?.tmdb?.takeIf { it.isNotBlank() }
            ?: movie.tmdb_id?.takeIf { it.isNotBlank() }
            ?: movie.tmdb?.takeIf { it.isNotBlank() }

        if (!tmdbId.isNullOrBlank()) {
            ExternalMetadataProvider.fetchMovieByTmdbId(this, tmdbId) { byId ->
                val gotAny = byId?.posterUrl?.isNotBlank() == true || byId?.backdropUrl?.isNotBlank() == true
                if (gotAny) {
                    finishWithMetadata(byId)
                } else {
                    // TMDB id lookup returned nothing — try name+year as fallback
                    ExternalMetadataProvider.fetchMovie(
                        this,
                        movie.name,
                        movieYear(movie.name),
                        { metadata -> finishWithMetadata(metadata) }
                    )
                }
            }
            return
        }

        ExternalMetadataProvider.fetchMovie(
            this,
            movie.name,
            movieYear(movie.name),
            { metadata -> finishWithMetadata(metadata) }
        )
    }

    /**
     * Uses the external poster, else the backdrop, if it is usable after PanelImageUrl.urlFor.
     * Otherwise onMissing runs when given, or the request finishes with "".
     */
    internal fun loadExternalPosterForCardFinish(
        generation: Int,
        streamId: Int,
        onMissing: (() -> Unit)?,
        metadata: ExternalMetadata?
    ) {
        if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
        val poster = metadata?.posterUrl?.takeIf { it.isNotBlank() }
            ?: metadata?.backdropUrl?.takeIf { it.isNotBlank() }
            .orEmpty()
        val cacheablePoster = PanelImageUrl.urlFor(poster)
        val usablePoster = cacheablePoster.takeIf { isUsableMoviePoster(it) }.orEmpty()
        if (usablePoster.isNotBlank()) {
            finishServerPosterRequest(streamId, usablePoster, generation)
        } else {
            if (onMissing != null) onMissing() else finishServerPosterRequest(streamId, "", generation)
        }
    }

    /**
     * "Title (1999)" gives "1999", "Title 2010 HD" gives "2010", and a name with no year gives "".
     */
    private fun movieYear(name: String?): String {
        val match = Regex("\\((19|20)\\d{2}\\)|\\b(19|20)\\d{2}\\b")
            .find(name.orEmpty())
            ?.value
            ?.filter { it.isDigit() }
        return match?.take(4).orEmpty()
    }

    /**
     * A stale generation or closed poster work returns without touching state. Otherwise the
     * poster is cached when non-blank, the active count drops, every waiting card gets the result
     * ("" on failure) and the queue drains again.
     */
    internal fun finishServerPosterRequest(streamId: Int, poster: String, generation: Int) {
        if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
        if (poster.isNotBlank()) {
            serverPosterFailed.remove(streamId)
            cacheMoviePoster(streamId, poster)
        } else {
            serverPosterCache.remove(streamId)
        }
        serverPosterLoading.remove(streamId)
        activeServerPosterRequests = (activeServerPosterRequests - 1).coerceAtLeast(0)

        serverPosterCallbacks.remove(streamId)?.forEach { callback -> callback(poster) }
        drainServerPosterQueue()
    }

    private fun cacheMoviePoster(streamId: Int, poster: String) {
        if (poster.isBlank()) return
        rememberMoviePoster(streamId, poster)
    }

    /**
     * Cancels in-flight calls and forgets queued and waiting requests. Cards still waiting are not
     * called back.
     */
    private fun resetPosterQueueForVisibleMovies() {
        activePosterCalls.toList().forEach { it.cancel() }
        activePosterCalls.clear()
        serverPosterQueue.clear()
        serverPosterCallbacks.clear()
        serverPosterLoading.clear()
        activeServerPosterRequests = 0
    }

    /**
     * Used at the start of a catalog load: reopens poster work, makes old requests stale and
     * clears the memory caches. Posters stored in preferences stay.
     */
    private fun resetPosterStateForMovieList() {
        posterRequestsClosed = false
        posterRequestGeneration++
        resetPosterQueueForVisibleMovies()
        serverPosterCache.clear()
        serverPosterFailed.clear()
        posterEnrichedCategoryIds.clear()
        posterEnrichingCategoryIds.clear()
    }

    /**
     * Runs once; later calls return early because posterRequestsClosed is already set.
     */
    private fun stopMoviePosterWork() {
        if (posterRequestsClosed) return
        posterRequestsClosed = true
        posterRequestGeneration++
        stopAllCategoryPosterWarmup()
        activePosterCalls.toList().forEach { it.cancel() }
        activePosterCalls.clear()
        resetPosterQueueForVisibleMovies()
    }

    /**
     * Stale warmup steps end on the generation check, and pending posted steps are removed.
     */
    private fun stopAllCategoryPosterWarmup() {
        allPosterWarmupGeneration++
        posterWarmHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Each call warms the next server category by index. The chain ends when the generation
     * changed, the "all" category is no longer shown, a search is active, or the index passes the
     * last category.
     */
    internal fun warmNextAllCategoryPoster(expectedGeneration: Int) {
        if (expectedGeneration != allPosterWarmupGeneration) return
        if (categories.getOrNull(selectedCategory)?.category_id != "all" || currentSearch.isNotBlank()) return
        val login = movieLogin ?: return
        val category = serverCategories.getOrNull(allPosterWarmupIndex++) ?: return
        warmPosterCategoryOnly(login, category.category_id, expectedGeneration, true)
    }

    private fun warmPosterCategoryOnly(login: LoginData, categoryId: String, expectedGeneration: Int, continueChain: Boolean) {
        if (categoryId.isBlank()) return
        val retrofit = RetrofitClient.create(login.baseUrl)
        retrofit.getVodStreams(login.username, login.password, categoryId).enqueue(WarmPosterCategoryCallback(continueChain, expectedGeneration, this, login))
    }

    /**
     * Recounts after 450 ms so counts settle after a batch of changes.
     */
    private fun refreshCountsLater() {
        listCategories.postDelayed({
            updateCounts()
            updateCategoryAdapter()
        }, 450L)
    }

    /**
     * Fills categoryCounts by index; it returns at once if the list was not created yet. Virtual
     * lists are counted from allMovies and preferences, kids and hot sections from their section
     * lists, and server categories from the live index, then the saved count, then loading or 0.
     */
    private fun updateCounts() {
        if (categoryCounts.isEmpty()) return

        // In kids mode live counts are not used, so server categories show saved counts instead.
        val liveCounts = if (!kidsMode) {
            moviesByCategory.mapValues { it.value.size }
        } else {
            emptyMap()
        }

        val prefs = getSharedPreferences("garbevan_favorites", MODE_PRIVATE)
        val favoriteKeys = prefs.all.filter { it.value == true }.keys
        // "all" shows allMovies.size once the catalog is resolved; before that it shows the sum of
        // saved per-category counts, or -1 when that sum is 0.
        val continueKeys = continuePrefs().all.keys

        // -1 is stored when no count is known for the category yet
        categories.forEachIndexed { index, category ->
            categoryCounts[index] = when (category.category_id) {
                "virtual_releases" -> {
                    // Example: with no title containing "lancamento" in a 500-movie catalog,
                    // releases shows 80.
                    val releaseCount = allMovies.count { normalizeText(it.name ?: "").contains("lancamento") }
                    if (releaseCount > 0) releaseCount else minOf(allMovies.size, VIRTUAL_CATEGORY_LIMIT)
                }
                "virtual_continue" -> allMovies.count { continueKeys.contains(continueMovieKey(it)) }
                "virtual_favorites" -> allMovies.count { favoriteKeys.contains(favoriteMovieKey(it)) }
                "virtual_recent" -> minOf(allMovies.size, VIRTUAL_CATEGORY_LIMIT)
                "kids_adventure", "kids_anime", "kids_cartoon", "kids_desenhos", "kids_disney" -> moviesForCategory(category).size
                "hot_xxx", "hot_brasileirinhas", "hot_gay_trans", "hot_hetero", "hot_onlyfans" -> moviesForCategory(category).size
                "all" -> if (movieCatalogResolved) allMovies.size else cachedTotalMovieCount().takeIf { it > 0 } ?: LOADING_COUNT
                else -> liveCounts[category.category_id]
                    ?: cachedCategoryCount(category.category_id)
                    ?: if (loadingMovieCategoryIds.contains(category.category_id) || progressiveMovieLoading) LOADING_COUNT else 0
            }
        }
    }

    private fun movieCountPrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_movie_category_counts", MODE_PRIVATE)
    }

    private fun moviePosterPrefs(): SharedPreferences {
        return getSharedPreferences("garbevan_movie_posters_v2_clean", MODE_PRIVATE)
    }

    /**
     * Counts are kept per login and mode, for example the movie cache key plus "|" plus the
     * category id, or "default" before any login is known.
     */
    private fun categoryCountKey(categoryId: String): String {
        val login = movieLogin ?: getLoginData()
        val base = login?.let { movieCacheKey(it) } ?: "default"
        return "$base|$categoryId"
    }

    /**
     * Kids and hot catalogs are stored under the base key with a mode suffix so they never
     * overwrite the normal catalog they are derived from.
     */
    private fun movieCacheKey(login: LoginData): String {
        val base = baseMovieCacheKey(login)
        return when {
            kidsMode -> "$base|kids_v3_strict"
            hotMode -> "$base|hot_v3_strict"
            else -> base
        }
    }

    private fun baseMovieCacheKey(login: LoginData): String {
        return "${login.cacheKey}|movies_full_stable_v10_clean_cover_cache"
    }

    /**
     * Poster keys use the base key without a mode suffix, so normal, kids and hot modes share
     * stored posters for a stream id.
     */
    private fun moviePosterKey(streamId: Int): String {
        val login = movieLogin ?: getLoginData()
        val base = login?.let { baseMovieCacheKey(it) } ?: "default"
        return "$base|poster|" + streamId
    }

    private fun cachedMoviePoster(streamId: Int): String? {
        return moviePosterPrefs()
            .getString(moviePosterKey(streamId), null)
            ?.trim()
            ?.takeIf { isUsableMoviePoster(it) }
    }

    /**
     * Stores only usable URLs, in memory and in preferences, and returns the normalized URL either
     * way.
     */
    internal fun rememberMoviePoster(streamId: Int, poster: String): String {
        val clean = PanelImageUrl.urlFor(poster)
        if (isUsableMoviePoster(clean)) {
            serverPosterCache[streamId] = clean
            moviePosterPrefs().edit().putString(moviePosterKey(streamId), clean).apply()
        }
        return clean
    }

    /**
     * Rejects blank or "null" values, URLs containing "placeholder", "default", "launcher" or
     * similar words or the app's own names, and logo files: ".../img/default.jpg" and
     * ".../logo.png" are rejected.
     */
    private fun isUsableMoviePoster(url: String?): Boolean {
        val clean = url.orEmpty().trim().lowercase()
        if (clean.isBlank() || clean == "null" || clean == "" || clean == "") return false
        if (clean.contains("android") || clean.contains("placeholder") || clean.contains("no_image") || clean.contains("noimage") || clean.contains("default") || clean.contains("launcher")) return false
        if (clean.contains("ultimate") || clean.contains("garbevan")) return false
        if (clean.endsWith("/logo.png") || clean.endsWith("/logo.jpg") || clean.endsWith("/logo.jpeg")) return false
        return true
    }

    /**
     * Every image field of the movie goes through resolveServerImageUrl, so later code can load
     * the URLs directly.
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
            movie_icon = resolveServerImageUrl(movie.movie_icon, baseUrl)
        )
    }

    private fun normalizeMovieInfoImageUrls(info: MovieInfo?, baseUrl: String): MovieInfo? {
        if (info == null) return null
        return info.copy(
            movie_image = resolveServerImageUrl(info.movie_image, baseUrl),
            cover = resolveServerImageUrl(info.cover, baseUrl),
            cover_big = resolveServerImageUrl(info.cover_big, baseUrl),
            image = resolveServerImageUrl(info.image, baseUrl),
            poster = resolveServerImageUrl(info.poster, baseUrl),
            poster_url = resolveServerImageUrl(info.poster_url, baseUrl),
            thumbnail = resolveServerImageUrl(info.thumbnail, baseUrl),
            thumb = resolveServerImageUrl(info.thumb, baseUrl),
            cover_image = resolveServerImageUrl(info.cover_image, baseUrl),
            cover_url = resolveServerImageUrl(info.cover_url, baseUrl),
            logo = resolveServerImageUrl(info.logo, baseUrl),
            icon = resolveServerImageUrl(info.icon, baseUrl),
            movie_icon = resolveServerImageUrl(info.movie_icon, baseUrl)
        )
    }

    private fun resolveServerImageUrl(rawUrl: String?, baseUrl: String): String? {
        val clean = rawUrl.orEmpty().replace("\\/", "/").trim()
        if (clean.isBlank() || clean.equals("null", true) || clean.equals("", true)) return rawUrl
        if (clean.startsWith("http://", true) || clean.startsWith("https://", true)) return clean
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank()) return clean
        return when {
            clean.startsWith("//") -> if (base.startsWith("https://", true)) "https:${clean}" else "http:${clean}"
            clean.startsWith("/") -> base + clean
            else -> "$base/$clean"
        }
    }

    /**
     * Negative counts and blank ids are not stored.
     */
    private fun saveCategoryCount(categoryId: String, count: Int) {
        if (categoryId.isBlank() || count < 0) return
        movieCountPrefs().edit().putInt(categoryCountKey(categoryId), count).apply()
    }

    /**
     * Returns null when nothing was saved, so callers can tell "unknown" from a real 0.
     */
    private fun cachedCategoryCount(categoryId: String): Int? {
        val prefs = movieCountPrefs()
        val key = categoryCountKey(categoryId)
        return if (prefs.contains(key)) prefs.getInt(key, 0) else null
    }

    private fun cachedTotalMovieCount(): Int {
        return serverCategories.sumOf { cachedCategoryCount(it.category_id) ?: 0 }
    }

    /**
     * "all" is always first. Hot mode adds visible potentially adult server categories that hold
     * at least one movie, sorted by normalized name. Kids mode adds its non-empty sections. Normal
     * mode adds favorites, continue watching, then release categories ahead of the rest. Counts
     * are recreated at the new size and recomputed.
     */
    private fun rebuildCategories() {
        val built = mutableListOf<Category>()
        built.add(Category("all", if (kidsMode) "KIDS" else if (hotMode) "HOT +18" else "TODOS"))

        if (hotMode) {
            // Modo +18: apenas categorias visíveis do servidor que sejam
            // potencialmente adultas e tenham ao menos um filme.
            val allowedServerCategories = ParentalCategoryPolicy.visibleServerCategories(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                serverCategories
            )
            // Only categories with at least one movie in allMovies are listed, so categories still
            // loading stay hidden until their movies arrive.
            val serverHotCategories = allowedServerCategories
                .filter {
                    ContentAudienceFilter.isPotentialAdultCategory(it.category_name) &&
                        allMovies.any { movie -> movie.category_id == it.category_id }
                }
                .sortedBy { normalizeText(it.category_name) }
            built.addAll(serverHotCategories)
            categories = built
            categoryNames = categories.map { it.category_name }
            categoryCounts = MutableList(categories.size) { LOADING_COUNT }
            updateCounts()
            return
        }

        if (kidsMode) {
            // Esconde categorias virtuais que ficaram vazias.
            built.addAll(kidsVirtualCategories())
            categories = built
            categoryNames = categories.map { it.category_name }
            categoryCounts = MutableList(categories.size) { LOADING_COUNT }
            updateCounts()
            return
        }

        built.add(Category("virtual_favorites", "FAVORITOS"))
        built.add(Category("virtual_continue", "CONTINUE ASSISTINDO"))
        hasMovieCategoryRestrictions = ParentalCategoryPolicy.hasRestrictions(
            this,
            ParentalCategoryPolicy.ContentType.MOVIES,
            serverCategories
        )
        // The parental filter is applied only when some movie category is restricted.
        val visibleServerCategories = if (hasMovieCategoryRestrictions) {
            ParentalCategoryPolicy.visibleServerCategories(
                this,
                ParentalCategoryPolicy.ContentType.MOVIES,
                serverCategories
            )
        } else {
            serverCategories
        }
        // Categorias de lançamento primeiro, depois as demais.
        built.addAll(visibleServerCategories.filter { isReleaseCategory(it.category_name) })
        built.addAll(visibleServerCategories.filter { !isReleaseCategory(it.category_name) })
        categories = built
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { LOADING_COUNT }
        updateCounts()
    }

    private fun moviesForCategory(category: Category): List<MovieItem> {
        // Chooses each category's source list, drops titles from restricted categories when
        // restrictions exist, then applies the category's ordering.
        val base = when (category.category_id) {
            "all" -> allMovies
            "virtual_favorites" -> favoriteMovies()
            "virtual_continue" -> continueMovies()
            "virtual_recent" -> allMovies.sortedWith(MoviesForCategoryComparator()).take(VIRTUAL_CATEGORY_LIMIT)
            "virtual_releases" -> {
                // Releases come from release-named categories or titles containing "lancamento";
                // with none, the first 80 of the sorted catalog are shown.
                val releases = allMovies.filter { item ->
                    isReleaseCategory(categoryNameForMovie(item)) || normalizeText(item.name ?: "").contains("lancamento")
                }
                if (releases.isNotEmpty()) releases else allMovies.sortedWith(MoviesForCategoryLambdaComparator()).take(VIRTUAL_CATEGORY_LIMIT)
            }
            "kids_disney",
            "kids_cartoon",
            "kids_anime",
            "kids_desenhos",
            "kids_adventure",
            "hot_brasileirinhas",
            "hot_onlyfans",
            "hot_gay_trans",
            "hot_hetero",
            "hot_xxx" -> {
                // Kids and hot section lists come from audienceMoviesBySection, which is empty in
                // normal mode.
                audienceMoviesBySection[category.category_id].orEmpty()
            }
            else -> if (!kidsMode && !hotMode) {
                // Retorna direto do índice agrupado por categoria.
                moviesByCategory[category.category_id].orEmpty()
            } else {
                audienceMoviesBySection[category.category_id].orEmpty()
            }
        }

        val parentallyFiltered = if (hasMovieCategoryRestrictions) {
            base.filter { movie ->
                ParentalCategoryPolicy.canShowContent(
                    this,
                    ParentalCategoryPolicy.ContentType.MOVIES,
                    movie.category_id
                )
            }
        } else {
            base
        }

        return orderMoviesForCategory(category, parentallyFiltered)
    }

    /**
     * Only the release virtual list and categories named as releases are reordered newest added
     * first; every other list keeps its order.
     */
    private fun orderMoviesForCategory(category: Category, movies: List<MovieItem>): List<MovieItem> {
        return if (category.category_id == "virtual_releases" || isReleaseCategory(category.category_name)) {
            MovieCategoryOrdering.newestAddedFirst(movies)
        } else {
            movies
        }
    }

    /**
     * Movies without a category id are grouped under "".
     */
    private fun rebuildMovieCategoryIndex() {
        // Índice movie.category_id -> filmes.
        val index = LinkedHashMap<String, MutableList<MovieItem>>()
        for (movie in allMovies) {
            val key = movie.category_id ?: ""
            index.getOrPut(key) { ArrayList() }.add(movie)
        }
        moviesByCategory = index
    }

    /**
     * Sections without movies are left out, so audienceMoviesBySection must be built before the
     * categories are.
     */
    private fun kidsVirtualCategories(): List<Category> {
        val base = listOf(
            Category("kids_disney", "DISNEY / PIXAR"),
            Category("kids_cartoon", "DISCOVERY / CARTOONITO"),
            Category("kids_anime", "ANIMES INFANTIS"),
            Category("kids_desenhos", "DESENHOS"),
            Category("kids_adventure", "BITA / GALINHA")
        )
        return base.filter { moviesForCategory(it).isNotEmpty() }
    }

    private fun hotVirtualCategories(): List<Category> {
        val base = listOf(
            Category("hot_brasileirinhas", "BRASILEIRINHAS"),
            Category("hot_onlyfans", "ONLYFANS / PRIVACY"),
            Category("hot_gay_trans", "GAY / TRANS"),
            Category("hot_hetero", "HETERO"),
            Category("hot_xxx", "XXX")
        )
        return base.filter { moviesForCategory(it).isNotEmpty() }
    }

    /**
     * Hot mode groups movies by server category id and drops movies without one. Kids mode puts
     * each movie in its server category and in every section whose words appear in its name or
     * category name, then removes duplicates by movieKey within each list.
     */
    private fun buildAudienceMovieSectionIndex(movies: List<MovieItem>, categoryNameById: Map<String, String>): Map<String, List<MovieItem>> {
        if (!kidsMode && !hotMode) return emptyMap()
        if (hotMode) {
            return movies
                .filter { !it.category_id.isNullOrBlank() }
                .groupBy { it.category_id ?: "" }
        }
        val rules = linkedMapOf(
            "kids_disney" to listOf("disney", "pixar", "dreamworks", "moana", "frozen", "toy story", "carros", "encanto", "lilo", "stitch"),
            "kids_cartoon" to listOf("discovery kids", "cartoonito", "nick jr", "nick junior", "cartoon", "boomerang", "nickelodeon"),
            "kids_anime" to listOf("anime", "animes", "pokemon", "digimon", "naruto", "dragon ball", "dragonball", "one piece", "boruto"),
            "kids_desenhos" to listOf("desenho", "desenhos", "animacao", "animation", "bluey", "pocoyo", "dora", "peppa", "bob esponja", "tom e jerry"),
            "kids_adventure" to listOf("mundo bita", "galinha pintadinha", "baby shark", "bob zoom", "patrulha canina", "paw patrol", "masha")
        )
        val index = rules.keys.associateWith { mutableListOf<MovieItem>() }.toMutableMap()
        for (item in movies) {
            // Agrupa pelo category_id do servidor e, em seguida, pelas seções
            // cujas palavras aparecem no nome do filme ou da categoria.
            if (!item.category_id.isNullOrBlank()) {
                index.getOrPut(item.category_id ?: "") { mutableListOf() }.add(item)
            }
            val categoryName = item.category_id?.let { categoryNameById[it].orEmpty() }.orEmpty()
            val haystack = ContentAudienceFilter.normalize("${item.name ?: ""} $categoryName")
            for ((key, words) in rules) {
                // A movie can match several rules: a title containing "anime" in a category named
                // "desenhos" lands in both kids_anime and kids_desenhos.
                if (words.any { haystack.contains(it) }) {
                    index[key]?.add(item)
                }
            }
        }
        return index.mapValues { entry ->
            val seen = hashSetOf<String>()
            entry.value.filter { seen.add(movieKey(it)) }
        }
    }

    /**
     * Resets the screen to a single "all" entry with a loading count and an empty grid, and marks
     * the catalog unresolved.
     */
    private fun setLoadingState() {
        movieCatalogResolved = false
        txtTitle.text = if (kidsMode) "CARREGANDO KIDS..." else if (hotMode) "CARREGANDO HOT +18..." else "CARREGANDO FILMES..."
        categories = listOf(Category("all", if (kidsMode) "KIDS" else if (hotMode) "HOT +18" else "TODOS"))
        categoryNames = categories.map { it.category_name }
        categoryCounts = MutableList(categories.size) { LOADING_COUNT }
        currentMovies = emptyList()
        updateCategoryAdapter()
        updateMovieAdapter()
    }

    /**
     * Reads the saved server name (normalized, with a default) and its per-server user, password
     * and URL keys. If any of them is blank it shows "Login invalido" and returns null, which
     * stops the calling load.
     */
    private fun getLoginData(): LoginData? {
        val prefs        = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server       = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val u            = prefs.getString("${server}_user", "") ?: ""
        val p            = prefs.getString("${server}_pass", "") ?: ""
        val savedBaseUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", ServerRegistry.getServerUrl(this, server)).orEmpty())

        if (u.isBlank() || p.isBlank() || savedBaseUrl.isBlank()) {
            showToast("Login invalido")
            return null
        }
        return LoginData(server, savedBaseUrl, u, p)
    }

    /**
     * Identity used for de-duplication: "id:42" when the stream id exists, otherwise "name:" plus
     * the lowercased trimmed title.
     */
    private fun movieKey(m: com.garbevan.ultimate.network.MovieItem): String {
        val streamId = m.stream_id
        return if (streamId != null) "id:$streamId" else "name:${m.name.orEmpty().lowercase().trim()}"
    }

    /**
     * Lowercases and strips only the listed accents: "Ação" becomes "acao" and "Lançamentos"
     * becomes "lancamentos"; other characters stay as they are.
     */
    fun normalizeText(value: String): String =
        value.lowercase()
            .replace("ç","c")
            .replace("ã","a")
            .replace("á","a").replace("à","a").replace("â","a")
            .replace("é","e").replace("ê","e")
            .replace("í","i")
            .replace("ó","o").replace("ô","o").replace("õ","o")
            .replace("ú","u")

    fun isAdultText(value: String): Boolean = ContentAudienceFilter.isExplicitAdult(value)

    /**
     * Keeps kids movies and then only the server categories that still hold one of them or whose
     * name alone passes the kids check.
     */
    private fun applyKidsFilterIfNeeded() {
        if (!kidsMode) return
        val catById = serverCategories.associate { it.category_id to it.category_name }
        allMovies = allMovies.filter { m ->
            val catName = catById[m.category_id].orEmpty()
            isKidsContent(m.name.orEmpty(), catName, m.rating)
        }
        val usedIds = allMovies.mapNotNull { it.category_id }.toSet()
        serverCategories = serverCategories.filter { cat ->
            cat.category_id in usedIds || isKidsContent("", cat.category_name)
        }
    }

    /**
     * Keeps hot movies that also match any hot keywords, then the server categories that still
     * hold one of them or look potentially adult.
     */
    private fun applyHotFilterIfNeeded() {
        if (!hotMode) return
        val catById = serverCategories.associate { it.category_id to it.category_name }
        allMovies = allMovies.filter { m ->
            val catName = catById[m.category_id].orEmpty()
            val combined = "${m.name.orEmpty()} $catName"
            ContentAudienceFilter.isHotContent(m.name.orEmpty(), catName) && matchesHotKeywords(combined)
        }
        val usedIds = allMovies.mapNotNull { it.category_id }.toSet()
        serverCategories = serverCategories.filter { cat ->
            cat.category_id in usedIds || ContentAudienceFilter.isPotentialAdultCategory(cat.category_name)
        }
    }

    private fun matchesHotKeywords(value: String): Boolean {
        if (hotKeywords.isEmpty()) return true
        // Both sides are normalized: with keyword "xyz", the title "XYZ Film" matches.
        val n = normalizeText(value)
        return hotKeywords.any { n.contains(it) }
    }

    /**
     * Passes the keywords from the intent to ContentAudienceFilter along with title, category and
     * rating.
     */
    private fun isKidsContent(title: String, categoryName: String?, rating: String? = null): Boolean =
        ContentAudienceFilter.isKidsContent(title, categoryName.orEmpty(), rating, kidsKeywords)

    private fun matchesKidsKeywords(title: String, catName: String): Boolean {
        if (kidsKeywords.isEmpty()) return true
        val combined = normalizeText("$title $catName")
        return kidsKeywords.any { keyword -> combined.contains(keyword) }
    }

    // Server categories first, then the displayed categories; a match there is used even without a name.
    private fun categoryNameForMovie(movie: MovieItem): String {
        return CategoryDisplayText.repair(
            serverCategories.firstOrNull { it.category_id == movie.category_id }?.category_name
                ?: categories.firstOrNull { it.category_id == movie.category_id }
                    .let { if (it != null) it.category_name else "Sem categoria" }
        )
    }

    private fun isRecentCategory(name: String): Boolean {
        val n = normalizeText(name)
        return n.contains("recem") || n.contains("recent")
    }

    /**
     * Matches names such as "Lançamentos 2024" after normalizeText turns them into "lancamentos
     * 2024".
     */
    private fun isReleaseCategory(name: String): Boolean {
        val n = normalizeText(name)
        return n.contains("lancamento") || n.contains("lancamentos")
    }

    private fun extractYear(value: String): String = Regex("\\b(19[0-9]{2}|20[0-9]{2})\\b").find(value)?.value ?: ""

    private fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * The product is truncated: 10 dp at density 1.5 gives 15 px, 3 dp gives 4 px.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    private fun startAllCategoryPosterWarmup() = Unit

    private fun warmVisibleMoviePosters() = Unit
}
