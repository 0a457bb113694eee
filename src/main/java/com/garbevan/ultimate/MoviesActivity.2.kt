package com.garbevan.ultimate

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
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
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem

/**
 * Movie catalog screen with a category list, a poster grid, search and a detail overlay. It
 * registers as a catalog listener in onCreate.
 */
class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private lateinit var listCategories: ListView
    private lateinit var listMovies: GridView
    private lateinit var txtTitle: TextView
    private lateinit var txtSearchEmpty: TextView
    private lateinit var editSearch: EditText
    private var categoryAdapter: CategoryAdapter? = null

    private lateinit var movieDetailOverlay: View
    private lateinit var imgDetailBackdrop: ImageView
    private lateinit var imgDetailPoster: ImageView
    private lateinit var txtDetailTitle: TextView
    private lateinit var txtDetailPath: TextView
    private lateinit var txtDetailMeta: TextView
    private lateinit var txtDetailSynopsis: TextView
    private lateinit var txtRelatedMoviesTitle: TextView
    private lateinit var relatedMoviesContainer: LinearLayout
    private lateinit var btnFavoriteMovie: Button
    private lateinit var btnMovieAudio: Button
    private lateinit var btnCloseMovieDetail: Button
    private lateinit var btnWatchMovie: Button
    private lateinit var movieActionsScroll: HorizontalScrollView

    private var categories: List<Category> = emptyList()
    private var currentMovies: List<MovieItem> = emptyList()
    private var selectedCategory = 0
    private var currentSearch = ""
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    private var focusMovieResultsAfterSearch = false
    private var clearingSearchField = false

    private var kidsMode = false
    private var hotMode = false
    private var favoritesOnlyMode = false
    private var openFavoritesOnStart = false
    private var autoOpenFirstSearch = false
    private var kidsKeywords: List<String> = emptyList()
    private var hotKeywords: List<String> = emptyList()
    private var initialSearchYear: String = ""
    private var initialCategoryName: String = ""
    private var initialCategoryId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        kidsMode = intent.getBooleanExtra("KIDS_MODE", false)
        hotMode = intent.getBooleanExtra("HOT_MODE", false)
        // A missing extra gives an empty list. Entries are normalized, and entries that end up
        // blank are dropped.
        hotKeywords = intent.getStringArrayExtra("HOT_KEYWORDS")
            ?.map { normalizeText(it) }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        openFavoritesOnStart = intent.getBooleanExtra("OPEN_FAVORITES", false)
        // Favorites-only filtering starts on only when the screen was opened for favorites.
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
        currentSearch = incomingSearch

        listCategories = findViewById(R.id.listMovieCategories)
        listMovies = findViewById(R.id.listMovies)
        txtTitle = findViewById(R.id.txtMovieTitle)
        txtSearchEmpty = findViewById(R.id.txtMovieSearchEmpty)
        editSearch = findViewById(R.id.editMovieSearch)
        // The text is set before the TextWatcher is attached, so it never schedules a filter. The
        // query is carried by currentSearch, which is already set above. The cursor is moved to
        // the end of the text.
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
        applySpecialLayoutIfNeeded()
        applyCompactMobileMovieDetailIfNeeded()
        ThemeFocusStyler.attachSearch(editSearch)
        setupDetailActions()

        listCategories.setOnItemClickListener { _, _, position, _ ->
            selectCategory(position, true, true)
        }
        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only D-pad or keyboard moves while the list is focused update the highlight. In
                // touch mode, taps go through the click listener instead.
                if (listCategories.hasFocus() && !listCategories.isInTouchMode) {
                    categoryAdapter?.setSelectedPosition(position, listCategories)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listCategories.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !listCategories.isInTouchMode && selectedCategory in 0 until categories.size) {
                listCategories.setSelection(selectedCategory)
            }
            categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
        }

        listMovies.setOnItemClickListener { _, _, position, _ ->
            runCatching {
                selectMovie(position)
                showMovieDetails(currentMovies[position])
            }.onFailure {
                showToast("Filme indisponivel neste momento")
            }
        }
        listMovies.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteMovieAt(position)
            // Returning true consumes the long press, so the normal click does not also open the
            // details.
            true
        }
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
                // Skips empty or not-yet-laid-out states. Otherwise it passes the last visible
                // index, for example 10 + 6 - 1 = 15.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                extendMovieWindowIfNeeded(firstVisibleItem + visibleItemCount - 1)
            }
        })

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Set while the code itself clears the field, so that clear neither changes
                // currentSearch nor schedules a filter.
                if (clearingSearchField) return
                currentSearch = s?.toString().orEmpty().trim()
                // Typing always clears the request to move focus to results. Only the search or
                // done keyboard action sets it again.
                focusMovieResultsAfterSearch = false
                scheduleMovieFilter()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            ) {
                // Drops any pending debounced filter so the search runs once, now, and not again
                // when the delay ends.
                searchRunnable?.let(searchHandler::removeCallbacks)
                // Focus jumps to the results only for queries of three or more characters, for
                // example "abc" but not "ab".
                focusMovieResultsAfterSearch = currentSearch.length >= 3
                applyMovieSearch()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?)
                    ?.hideSoftInputFromWindow(editSearch.windowToken, 0)
                // Returning true consumes the action. Other actions return false, so the default
                // handling still runs.
                true
            } else {
                false
            }
        }

        ContentPreloadManager.addCatalogListener(this)
        setLoadingState()
        // Start loading the catalog shortly after the screen has been set up.
        Handler(Looper.getMainLooper()).postDelayed({ loadMovies() }, 120)
    }

    companion object

}
