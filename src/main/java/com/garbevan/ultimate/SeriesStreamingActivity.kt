/*
 * Loads a series catalog for the saved login, keeps only the categories and series this screen may
 * show, and draws them as a category list beside a poster grid with two search boxes. onCreate
 * reads the extras, then loadSeries tries the shared preload cache (memory, then disk) before two
 * chained network calls. Each successful load ends in applySeries, which sets allSeries,
 * seriesByCategory and the category rows, with the all row and FAVORITOS placed in front.
 * selectCategory and applySearch both feed showSeries, which keeps currentSource as the incoming
 * list and currentSeries as what the grid shows after the result filter. Favorites live in their
 * own preferences file and are read again on each use, so onResume and toggleFavorite only rebuild
 * rows and redraw.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.SeriesItem
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Series catalog screen: a category list, a poster grid and search. A series opens in
 * SeriesDetailActivity. KIDS_MODE (KidsActivity) shows the kids catalog, OPEN_FAVORITES
 * (FavoritesActivity) starts on the favorites category, and the home highlight passes an initial
 * category or search (garbevan.* extras).
 */
class SeriesStreamingActivity : GarbevanActivity() {

    /**
     * One row of the category list as SeriesCategoryAdapter draws it: logoRes and the previews are
     * shown in logo mode, textColor (#RRGGBB) in text mode.
     */
    data class SeriesCategoryUi(
        val id: String,
        val displayName: String,
        val logoRes: Int? = null,
        val textColor: String = "#FFFFFF",
        val previewCovers: List<String?> = emptyList(),
        val previewTitles: List<String> = emptyList(),
        val previewStreamingLogos: List<Int?> = emptyList(),
        val count: Int? = null
    )

    /**
     * The current server's login as getLoginData builds it; there all four fields are non-blank,
     * and the password is left out of cacheKey.
     */
    private data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        // Same key as ContentPreloadManager's, so the preloaded catalog is found.
        val cacheKey: String = "$server|$baseUrl|$username"
    }

    /**
     * streamingService matches words against whole words of a normalized category name; logoRes
     * goes to the category row, and badgeRes goes to series cards and category previews.
     */
    private data class StreamingService(val words: List<String>, val logoRes: Int, val badgeRes: Int)

    companion object {
        /**
         * Ids of the two rows applySeries puts before the server categories; seriesForCategory
         * fills both from allSeries instead of seriesByCategory.
         */
        private const val ALL_CATEGORY_ID = "all"
        private const val FAVORITES_CATEGORY_ID = "virtual_favorites"
        /**
         * One Boolean per seriesKey; favoriteKeys counts only the entries set to true.
         */
        private const val FAVORITES_PREFS = "garbevan_series_favorites"
        /**
         * A non-blank search shorter than this shows a hint instead of results: "ab" shows
         * nothing, "abc" searches.
         */
        private const val MIN_SEARCH_CHARACTERS = 3

        /**
         * Streaming services recognised by a whole word of a category name: the list shows the
         * service logo and the cards of its series a badge.
         */
        private val STREAMING_SERVICES = listOf(
            StreamingService(listOf("netflix"), R.drawable.logo_netflix, R.drawable.logo_netflix_badge),
            StreamingService(listOf("prime", "amazon"), R.drawable.logo_prime_video, R.drawable.logo_prime_video_badge),
            StreamingService(listOf("disney"), R.drawable.logo_disney_plus, R.drawable.logo_disney_plus_badge),
            StreamingService(listOf("max", "hbo"), R.drawable.logo_max, R.drawable.logo_max_badge),
            StreamingService(listOf("paramount"), R.drawable.logo_paramount_plus, R.drawable.logo_paramount_plus_badge),
            StreamingService(listOf("globoplay"), R.drawable.logo_globoplay, R.drawable.logo_globoplay_badge)
        )
    }

    private lateinit var listCategories: ListView
    private lateinit var gridSeries: GridView
    private lateinit var editSearch: EditText
    private lateinit var editResultSearch: EditText
    private lateinit var txtTitle: TextView
    private lateinit var txtLoading: TextView

    /**
     * Set once from the extras; kids mode changes the cache key, drops the FAVORITOS row and skips
     * the adult-category filter, because kidsOnly has already chosen the series.
     */
    private var kidsMode = false
    /**
     * Normalized, non-blank words passed to ContentAudienceFilter.isKidsContent; a missing extra
     * gives an empty list.
     */
    private var kidsKeywords: List<String> = emptyList()
    /**
     * These three are one-shot requests: initialCategoryPosition and applySearch reset them after
     * first use, so a later applySeries or search does not act on them again.
     */
    private var openFavoritesOnStart = false
    private var autoOpenFirst = false
    private var initialCategory = ""
    /**
     * Kept for the whole visit: initialYear lifts names containing it in the search order, and
     * initialSeason goes to the auto-opened series.
     */
    private var initialYear = ""
    private var initialSeason = ""
    /**
     * False for the MXQ theme; category rows then get no preview covers.
     */
    private var useLogos = true

    /**
     * Set by loadSeries; it stays null when no usable login is saved.
     */
    private var login: LoginData? = null
    /**
     * The server categories the parental policy lets the list show, with adult ones already
     * removed outside kids mode.
     */
    private var serverCategories: List<Category> = emptyList()
    /**
     * Built from every cached category, hidden ones included, so badges and the detail extras
     * still find a name.
     */
    private var categoryNames: Map<String, String> = emptyMap()
    /**
     * Outside kids mode, series of adult categories are removed; seriesByCategory holds the same
     * series grouped by category id.
     */
    private var allSeries: List<SeriesItem> = emptyList()
    private var seriesByCategory: Map<String, List<SeriesItem>> = emptyMap()
    /**
     * True when the policy restricts some category; only then does each series go through canShow.
     */
    private var hasCategoryRestrictions = false
    /**
     * Guards the search watcher and onResume until applySeries has run once.
     */
    private var catalogLoaded = false
    /**
     * The list rows: the all row at 0, FAVORITOS at 1 outside kids mode, then serverCategories;
     * selectedCategory indexes into this list.
     */
    private var categories: List<Category> = emptyList()
    private var selectedCategory = 0
    /**
     * currentSource is what the open category or the search produced; currentSeries is that list
     * after the result filter, and grid positions index it.
     */
    private var currentSource: List<SeriesItem> = emptyList()
    private var currentSeries: List<SeriesItem> = emptyList()
    /**
     * Trimmed text of the main search box; blank means a category fills the grid.
     */
    private var currentSearch = ""
    /**
     * Each adapter is built on first use and later only given new data, so a view never gets a
     * second adapter.
     */
    private var categoryAdapter: SeriesCategoryAdapter? = null
    private var seriesAdapter: SeriesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = GarbevanTheme.current(this)
        // The basic (MXQ) theme gets the lighter layout: text rows, without logos or covers.
        useLogos = !theme.isMxq
        // The basic layout must carry the same view ids as the full one, because every lookup
        // below is shared.
        setContentView(if (theme.isMxq) R.layout.activity_series_streaming_basic else R.layout.activity_series_streaming)

        kidsMode = intent.getBooleanExtra("KIDS_MODE", false)
        // Keywords are normalized once here and blank ones dropped, so the kids check can compare
        // them directly.
        kidsKeywords = intent.getStringArrayExtra("KIDS_KEYWORDS")
            ?.map { ContentAudienceFilter.normalize(it).trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        openFavoritesOnStart = intent.getBooleanExtra("OPEN_FAVORITES", false)
        autoOpenFirst = intent.getBooleanExtra("garbevan.auto_open_first", false)
        initialCategory = intent.getStringExtra("garbevan.initial_category").orEmpty().trim()
        initialYear = intent.getStringExtra("garbevan.initial_year").orEmpty().trim()
        initialSeason = intent.getStringExtra("garbevan.initial_season").orEmpty().trim()
        currentSearch = intent.getStringExtra("garbevan.initial_search").orEmpty().trim()

        listCategories = findViewById(R.id.listSeriesCategories)
        gridSeries = findViewById(R.id.gridSeries)
        editSearch = findViewById(R.id.editSeriesSearch)
        editResultSearch = findViewById(R.id.editSeriesResultSearch)
        txtTitle = findViewById(R.id.txtSeriesTitle)
        txtLoading = findViewById(R.id.txtSeriesLoading)
        // Runs after the views are found, since it recolours txtTitle and changes the search hint.
        applyModeStyle(theme)
        // Set before the watcher is attached, so the initial search runs once the catalog is in.
        if (currentSearch.isNotBlank()) editSearch.setText(currentSearch)
        ThemeFocusStyler.attachSearch(editSearch)
        ThemeFocusStyler.attachSearch(editResultSearch)
        setupListeners()

        showMessage(if (kidsMode) "Carregando series kids..." else "Carregando series...")
        loadSeries()
    }

    override fun onResume() {
        super.onResume()
        // Favorites may have changed in the detail screen.
        if (!catalogLoaded) return
        // Rows are rebuilt because the FAVORITOS count and the previews depend on the saved
        // favorites.
        updateCategoryAdapter()
        // Only the favorites row with no search active needs its grid rebuilt; elsewhere a redraw
        // lets the adapter read the favorites again.
        if (categories.getOrNull(selectedCategory)?.category_id == FAVORITES_CATEGORY_ID && currentSearch.isBlank()) {
            selectCategory(selectedCategory)
        } else {
            seriesAdapter?.notifyDataSetChanged()
        }
    }

    override fun onBackPressed() {
        // Back first leaves a search, then the screen.
        if (currentSearch.isNotBlank() || editResultSearch.text.isNotBlank()) {
            clearSearches()
            // Also called here because the watchers fire only when a box had text; this redraws
            // the category that was open before the search.
            selectCategory(selectedCategory)
            listCategories.requestFocus()
            return
        }
        super.onBackPressed()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Right (or OK) on a category opens it and moves into the grid.
        if (event.action == KeyEvent.ACTION_DOWN && listCategories.hasFocus() &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            // The list's highlighted row wins; when there is none (-1) or it is past the end, the
            // last opened category is used.
            val position = listCategories.selectedItemPosition.takeIf { it in categories.indices } ?: selectedCategory
            // Any search is dropped, so the opened category, not search results, fills the grid.
            clearSearches()
            selectCategory(position, moveFocusToGrid = true)
            // Consuming the key keeps the default D-pad handling from also moving focus.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyModeStyle(theme: GarbevanPalette) {
        // The category panel's parent is taken as the screen root and gets the background.
        val root = findViewById<View>(R.id.seriesCategoryPanel).parent as View
        val heading = findViewById<TextView>(R.id.txtSeriesCategoriesHeading)
        val logo = findViewById<ImageView>(R.id.imgSeriesTitleLogo)
        if (kidsMode) {
            root.setBackgroundResource(R.drawable.bg_kids_series_fill)
            // These colours are #AARRGGBB, so the panels stay partly see-through over the kids
            // background.
            findViewById<View>(R.id.seriesCategoryPanel).setBackgroundColor(Color.parseColor("#B0162343"))
            findViewById<View>(R.id.seriesListPanel).setBackgroundColor(Color.parseColor("#9A101A2D"))
            logo.setImageResource(R.drawable.kids_title)
            txtTitle.setTextColor(Color.parseColor("#FFE66D"))
            heading.setTextColor(Color.parseColor("#FFE66D"))
            editSearch.hint = "Buscar Kids"
        } else {
            root.setBackgroundColor(theme.color(theme.root))
            findViewById<View>(R.id.seriesCategoryPanel).setBackgroundColor(theme.color(theme.sidebar))
            findViewById<View>(R.id.seriesListPanel).setBackgroundColor(theme.color(theme.root))
            logo.setImageResource(R.drawable.ic_home_series)
            txtTitle.setTextColor(theme.color(theme.accent))
            heading.setTextColor(theme.color(theme.accent))
        }
    }

    private fun setupListeners() {
        // A click opens the row the same way as D-pad right or OK: search cleared, focus moved to
        // the grid.
        listCategories.setOnItemClickListener { _, _, position, _ ->
            clearSearches()
            selectCategory(position, moveFocusToGrid = true)
        }
        // Selection only moves the highlight; the grid changes on click, right or OK.
        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                categoryAdapter?.setSelectedPosition(position, listCategories)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Positions index currentSeries, the filtered list the adapter was given.
        gridSeries.setOnItemClickListener { _, _, position, _ ->
            currentSeries.getOrNull(position)?.let { openSeries(it) }
        }
        // Returning true marks the long press as handled, so it only toggles the favorite.
        gridSeries.setOnItemLongClickListener { _, _, position, _ ->
            currentSeries.getOrNull(position)?.let { toggleFavorite(it) }
            true
        }
        gridSeries.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                seriesAdapter?.setSelectedPosition(position, gridSeries)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Before the catalog is in, only currentSearch is stored; applySeries then runs the
        // search.
        editSearch.addTextChangedListener(textWatcher {
            currentSearch = it
            if (catalogLoaded) applySearch()
        })
        // Filters only the series on screen (the open category or the search results).
        editResultSearch.addTextChangedListener(textWatcher { showSeries(currentSource, txtTitle.text.toString()) })
    }

    /**
     * Only onTextChanged acts, and the text is trimmed, so " abc " arrives as "abc".
     */
    private fun textWatcher(onChanged: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChanged(s?.toString().orEmpty().trim())
        override fun afterTextChanged(s: Editable?) = Unit
    }

    /**
     * The preloaded catalog first (memory, then disk), then the server. Kids mode reads the kids
     * cache that ContentPreloadManager builds, else filters the full catalog.
     */
    private fun loadSeries() {
        // With no usable login, getLoginData has already shown the message and nothing loads.
        val login = getLoginData() ?: return
        this.login = login
        // The full catalog's key; kids mode first tries its own key derived from it.
        val baseKey = "${login.cacheKey}|series_full_stable_v2_server_categories"
        val key = if (kidsMode) "$baseKey|kids_v3_strict" else baseKey
        withCachedSeries(key) { cached ->
            when {
                cached != null -> applySeries(cached)
                // A kids-cache miss falls back to the full cached catalog, filtered here, and only
                // then goes to the network.
                kidsMode -> withCachedSeries(baseKey) { base ->
                    if (base != null) applySeries(kidsOnly(base)) else loadSeriesFromNetwork(login, baseKey)
                }
                else -> loadSeriesFromNetwork(login, baseKey)
            }
        }
    }

    /**
     * Calls back with the cached catalog under key (memory, else disk), or null when neither holds
     * one with categories and series.
     */
    private fun withCachedSeries(key: String, onResult: (SeriesPreloadStore.CachedSeries?) -> Unit) {
        // A lambda, so the memory map is read again after the disk load and the callback sees
        // whatever that load put there.
        val usable = { SeriesPreloadStore.cache[key]?.takeIf { it.series.isNotEmpty() && it.categories.isNotEmpty() } }
        usable()?.let {
            onResult(it)
            return
        }
        ContentDiskCache.loadSeriesAsync(this, key) {
            // The result is dropped once the screen is closing, so onResult never touches views
            // that are gone.
            if (!isFinishing && !isDestroyed) onResult(usable())
        }
    }

    private fun loadSeriesFromNetwork(login: LoginData, baseKey: String) {
        // Any exception while building the API counts as a catalog failure.
        val api = runCatching { RetrofitClient.create(login.baseUrl) }.getOrElse {
            handleCatalogFailure(login)
            return
        }
        // Categories come first; series are fetched only after a non-empty category list arrives.
        api.getSeriesCategories(login.username, login.password).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (isFinishing || isDestroyed) return
                val loadedCategories = response.body().orEmpty()
                // An empty category list fails like an HTTP error, since the screen needs rows.
                if (!response.isSuccessful || loadedCategories.isEmpty()) {
                    handleCatalogFailure(login)
                    return
                }
                api.getSeries(login.username, login.password).enqueue(object : Callback<List<SeriesItem>> {
                    override fun onResponse(call: Call<List<SeriesItem>>, response: Response<List<SeriesItem>>) {
                        if (isFinishing || isDestroyed) return
                        val series = response.body()
                        // A null body fails, but an empty series list is accepted and shown as
                        // empty.
                        if (!response.isSuccessful || series == null) {
                            handleCatalogFailure(login)
                            return
                        }
                        // Duplicates by seriesKey are removed, keeping the first: two entries with
                        // the same series_id become one.
                        val cached = SeriesPreloadStore.CachedSeries(loadedCategories, series.distinctBy { seriesKey(it) })
                        // Stored under baseKey as the full catalog, even in kids mode; kids
                        // filtering happens only on the way to the screen.
                        SeriesPreloadStore.cache[baseKey] = cached
                        ContentDiskCache.saveSeries(applicationContext, baseKey, cached)
                        applySeries(if (kidsMode) kidsOnly(cached) else cached)
                    }

                    override fun onFailure(call: Call<List<SeriesItem>>, t: Throwable) = handleCatalogFailure(login)
                })
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) = handleCatalogFailure(login)
        })
    }

    private fun handleCatalogFailure(login: LoginData) {
        if (isFinishing || isDestroyed) return
        // The failure message replaces only an empty grid, so a catalog already on screen stays.
        if (allSeries.isEmpty()) {
            txtTitle.text = "SERIES INDISPONIVEIS"
            showMessage("Nao foi possivel carregar as series.")
        }
        // The toast appears only when the alternative server handling does not take over.
        if (!AlternativeServerManager.handleContentFailure(this, login.server)) {
            showToast("Não foi possível carregar as séries.")
        }
    }

    /** The kids part of a full catalog, with the categories its series use. */
    private fun kidsOnly(cached: SeriesPreloadStore.CachedSeries): SeriesPreloadStore.CachedSeries {
        val names = cached.categoryNames()
        val kids = cached.series.filter {
            // Each series is judged by its own name, its category's name, its rating and the extra
            // keywords.
            ContentAudienceFilter.isKidsContent(it.name.orEmpty(), names[it.category_id].orEmpty(), it.rating, kidsKeywords)
        }
        // Categories without kids series are dropped, so the list has no empty rows; a kids series
        // with no category id shows only in the KIDS row.
        val usedIds = kids.mapNotNull { it.category_id }.toSet()
        return SeriesPreloadStore.CachedSeries(cached.categories.filter { it.category_id in usedIds }, kids)
    }

    private fun applySeries(cached: SeriesPreloadStore.CachedSeries) {
        if (isFinishing || isDestroyed) return
        // Outside kids mode, adult categories and their series stay out of the catalog.
        val adultIds = if (kidsMode) emptySet() else cached.categories
            .filter { ContentAudienceFilter.isExplicitAdult(it.category_name) }
            .map { it.category_id }
            .toSet()
        val type = ParentalCategoryPolicy.ContentType.SERIES
        // The same filtered list feeds both policy calls, so adult rows never reach the list.
        val safeCategories = cached.categories.filter { it.category_id !in adultIds }
        hasCategoryRestrictions = ParentalCategoryPolicy.hasRestrictions(this, type, safeCategories)
        serverCategories = ParentalCategoryPolicy.visibleServerCategories(this, type, safeCategories)
        categoryNames = cached.categoryNames()
        allSeries = if (adultIds.isEmpty()) cached.series else cached.series.filter { it.category_id !in adultIds }
        // With no adult ids the cached grouping is reused; otherwise the filtered series are
        // regrouped, a null id going under "".
        seriesByCategory = if (adultIds.isEmpty()) cached.seriesByCategory() else allSeries.groupBy { it.category_id.orEmpty() }
        catalogLoaded = true
        categories = buildList {
            add(Category(ALL_CATEGORY_ID, if (kidsMode) "KIDS" else "TODOS"))
            if (!kidsMode) add(Category(FAVORITES_CATEGORY_ID, "FAVORITOS"))
            addAll(serverCategories)
        }
        selectedCategory = initialCategoryPosition()
        updateCategoryAdapter()
        // A search from the extras, or one typed while loading, takes priority over the chosen
        // category.
        if (currentSearch.isNotBlank()) applySearch() else selectCategory(selectedCategory)
    }

    /**
     * Order: the favorites request, then the requested category name, then the current position.
     * Both requests are used once.
     */
    private fun initialCategoryPosition(): Int {
        if (openFavoritesOnStart) {
            openFavoritesOnStart = false
            // If the row were missing, indexOfFirst gives -1 and coerceAtLeast turns it into 0.
            return categories.indexOfFirst { it.category_id == FAVORITES_CATEGORY_ID }.coerceAtLeast(0)
        }
        if (initialCategory.isNotBlank()) {
            val found = HighlightCategoryMatcher.findPosition(
                initialCategory,
                candidates = categories.map { HighlightCategoryMatcher.Candidate(it.category_id, it.category_name) }
            )
            if (found < 0) showToast("Categoria \"$initialCategory\" indisponível neste servidor")
            // Cleared even when no match was found, so the toast appears once.
            initialCategory = ""
            if (found >= 0) return found
        }
        // After a reload that shortened the list, an out-of-range position falls back to 0.
        return selectedCategory.takeIf { it in categories.indices } ?: 0
    }

    private fun selectCategory(position: Int, moveFocusToGrid: Boolean = false) {
        // Out-of-range positions are ignored.
        val target = categories.getOrNull(position) ?: return
        val type = ParentalCategoryPolicy.ContentType.SERIES
        // A blocked category asks for the PIN and opens once it is given.
        if (ParentalCategoryPolicy.requiresPin(this, type, target.category_id)) {
            // The callback calls selectCategory again with the same arguments, so the PIN check
            // runs once more before the grid changes.
            ParentalCategoryPolicy.requestCategoryAccess(this, type, target.category_id, target.category_name) {
                selectCategory(position, moveFocusToGrid)
            }
            return
        }
        selectedCategory = position
        categoryAdapter?.setPositions(position, position, listCategories)
        val title = when {
            // Server rows show their repaired name; the all row gets a fixed title, and an empty
            // kids catalog says so.
            target.category_id != ALL_CATEGORY_ID -> CategoryDisplayText.repair(target.category_name)
            kidsMode -> if (allSeries.isEmpty()) "SEM SERIES KIDS NESTE SERVIDOR" else "SERIES KIDS"
            else -> "SERIES"
        }
        showSeries(seriesForCategory(target), title)
        // Focus moves only when the grid has items; post waits until showSeries has made the grid
        // visible.
        if (moveFocusToGrid && currentSeries.isNotEmpty()) {
            gridSeries.post {
                gridSeries.requestFocus()
                gridSeries.setSelection(0)
            }
        }
    }

    private fun seriesForCategory(category: Category): List<SeriesItem> {
        val base = when (category.category_id) {
            ALL_CATEGORY_ID -> allSeries
            // Favorites are read fresh from preferences and kept in catalog order.
            FAVORITES_CATEGORY_ID -> favoriteKeys().let { keys -> allSeries.filter { seriesKey(it) in keys } }
            else -> seriesByCategory[category.category_id].orEmpty()
        }
        // The all and favorites rows are filtered as well, so a restricted series does not appear
        // through them.
        return if (hasCategoryRestrictions) base.filter { canShow(it) } else base
    }

    private fun canShow(series: SeriesItem): Boolean =
        ParentalCategoryPolicy.canShowContent(this, ParentalCategoryPolicy.ContentType.SERIES, series.category_id)

    /**
     * Searches the whole catalog by name: exact names first, then names starting with the query,
     * then the requested year, then the rest alphabetically. Under three characters only a hint
     * shows.
     */
    private fun applySearch() {
        // An emptied search returns to the open category.
        if (currentSearch.isBlank()) {
            selectCategory(selectedCategory)
            return
        }
        if (currentSearch.length < MIN_SEARCH_CHARACTERS) {
            // currentSource is emptied, so the result filter has nothing to narrow.
            currentSource = emptyList()
            showSeries(emptyList(), txtTitle.text.toString(), "Digite ao menos 3 caracteres")
            return
        }
        val query = ContentAudienceFilter.normalize(currentSearch).trim()
        // A name matches when it contains the raw text, ignoring case, or contains the normalized
        // query.
        val matches = allSeries
            .filter { it.name.orEmpty().contains(currentSearch, true) || ContentAudienceFilter.normalize(it.name.orEmpty()).contains(query) }
            .filter { !hasCategoryRestrictions || canShow(it) }
            .sortedWith(
                compareByDescending<SeriesItem> {
                    // Both sides are normalized and trimmed before ranking; rank 2 sorts before 1
                    // and 0, ties go to the year and then to the lowercased name.
                    val name = ContentAudienceFilter.normalize(it.name.orEmpty()).trim()
                    when {
                        name == query -> 2
                        name.startsWith(query) -> 1
                        else -> 0
                    }
                }
                    .thenByDescending { initialYear.isNotBlank() && it.name.orEmpty().contains(initialYear) }
                    .thenBy { it.name.orEmpty().lowercase(Locale.ROOT) }
            )
        showSeries(matches, if (kidsMode) "BUSCA KIDS" else "BUSCA", "Sem resultados para a pesquisa")
        // The highlight's search opens its first match once, with the requested season.
        if (autoOpenFirst && matches.isNotEmpty()) {
            // Cleared before opening, so a later search or a reload never opens another series by
            // itself.
            autoOpenFirst = false
            openSeries(matches.first(), initialSeason)
        }
    }

    private fun showSeries(source: List<SeriesItem>, title: String, emptyText: String = "Nenhuma serie nesta categoria") {
        currentSource = source
        // The result box narrows whichever list came in, by a case-insensitive name match.
        val filter = editResultSearch.text.toString().trim()
        currentSeries = if (filter.isBlank()) source else source.filter { it.name.orEmpty().contains(filter, true) }
        txtTitle.text = title
        // Favorites reach the adapter through a provider rather than a copy, so saved changes show
        // after a redraw.
        val adapter = seriesAdapter ?: SeriesAdapter(
            this,
            currentSeries,
            favoriteKeysProvider = { favoriteKeys() },
            streamingLogoProvider = { streamingService(categoryNames[it.category_id].orEmpty())?.badgeRes },
            kidsMode = kidsMode
        ).also {
            seriesAdapter = it
            gridSeries.adapter = it
        }
        adapter.updateData(currentSeries)
        // -1 clears the highlight when the grid is empty.
        adapter.setSelectedPosition(if (currentSeries.isEmpty()) -1 else 0, gridSeries)
        if (currentSeries.isEmpty()) {
            // With result-filter text present, the empty message speaks of the search instead of
            // the category.
            showMessage(if (filter.isBlank()) emptyText else "Sem resultados para a pesquisa")
        } else {
            txtLoading.visibility = View.GONE
            gridSeries.visibility = View.VISIBLE
        }
    }

    private fun showMessage(text: String) {
        txtLoading.text = text
        txtLoading.visibility = View.VISIBLE
        gridSeries.visibility = View.GONE
    }

    private fun clearSearches() {
        currentSearch = ""
        // setText runs only when needed, because each call fires a watcher that reruns the search
        // or the filter.
        if (editSearch.text.isNotEmpty()) editSearch.setText("")
        if (editResultSearch.text.isNotEmpty()) editResultSearch.setText("")
    }

    private fun updateCategoryAdapter() {
        // Each row runs seriesForCategory for its count, so counts follow the parental policy and
        // the saved favorites.
        val rows = categories.map { categoryUi(it) }
        val adapter = categoryAdapter ?: SeriesCategoryAdapter(this, rows, useLogos).also {
            categoryAdapter = it
            listCategories.adapter = it
        }
        adapter.updateData(rows)
        adapter.setPositions(selectedCategory, selectedCategory, listCategories)
    }

    private fun categoryUi(category: Category): SeriesCategoryUi {
        val series = seriesForCategory(category)
        // Up to four series with a cover preview the category in logo mode.
        val previews = if (useLogos) {
            // Series without a poster are skipped, so a row can show fewer than four previews.
            series.asSequence().filter { MovieImageResolver.poster(it).isNotBlank() }.take(4).toList()
        } else {
            emptyList()
        }
        return SeriesCategoryUi(
            id = category.category_id,
            displayName = category.category_name,
            logoRes = streamingService(category.category_name)?.logoRes,
            textColor = if (kidsMode) "#FFE66D" else "#FFFFFF",
            previewCovers = previews.map { MovieImageResolver.poster(it) },
            previewTitles = previews.map { it.name.orEmpty() },
            previewStreamingLogos = previews.map { streamingService(categoryNames[it.category_id].orEmpty())?.badgeRes },
            count = series.size
        )
    }

    private fun streamingService(categoryName: String): StreamingService? {
        if (categoryName.isBlank()) return null
        // Spaces around both sides make the match whole-word: a normalized name containing the
        // word max matches, one containing only maximum does not.
        val words = " ${ContentAudienceFilter.normalize(categoryName)} "
        // The first service in list order wins when a name holds words of more than one.
        return STREAMING_SERVICES.firstOrNull { service -> service.words.any { words.contains(" $it ") } }
    }

    private fun openSeries(series: SeriesItem, season: String = "") {
        val intent = Intent(this, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, series.series_id ?: -1)
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_NAME, series.name ?: "Serie")
            .putExtra(SeriesDetailActivity.EXTRA_SERIES_COVER, MovieImageResolver.poster(series))
            .putExtra(SeriesDetailActivity.EXTRA_CATEGORY_ID, series.category_id.orEmpty())
            .putExtra(SeriesDetailActivity.EXTRA_CATEGORY_NAME, categoryNames[series.category_id].orEmpty())
            .putExtra(SeriesDetailActivity.EXTRA_INITIAL_SEASON, season)
        // The lambda reopens the same series and season when SafeContentLauncher calls it.
        SafeContentLauncher.openScreen(this, intent, "series_detail") { openSeries(series, season) }
    }

    private fun toggleFavorite(series: SeriesItem) {
        val key = seriesKey(series)
        val prefs = getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE)
        // A missing key reads as false, so the first long press saves the series.
        val active = !prefs.getBoolean(key, false)
        prefs.edit().putBoolean(key, active).apply()
        // The FAVORITOS count and the previews change with the toggle.
        updateCategoryAdapter()
        // Inside the favorites category an unfavorited series leaves the grid.
        if (categories.getOrNull(selectedCategory)?.category_id == FAVORITES_CATEGORY_ID && currentSearch.isBlank()) {
            selectCategory(selectedCategory)
        } else {
            seriesAdapter?.notifyDataSetChanged()
        }
        showToast(if (active) "Salvo nos favoritos" else "Removido dos favoritos")
    }

    /** Only true values count: toggling leaves false entries behind. */
    private fun favoriteKeys(): Set<String> =
        getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE).all.filterValues { it == true }.keys

    /**
     * The key SeriesAdapter and SeriesDetailActivity use: "series_42", or the lowercased, trimmed
     * name when there is no id.
     */
    private fun seriesKey(series: SeriesItem): String =
        series.series_id?.let { "series_$it" } ?: "series_${series.name.orEmpty().lowercase(Locale.ROOT).trim()}"

    private fun getLoginData(): LoginData? {
        val prefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        // The normalized server name prefixes the per-server keys read below, such as its _user
        // and _pass entries.
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val username = prefs.getString("${server}_user", "") ?: ""
        val password = prefs.getString("${server}_pass", "") ?: ""
        // A URL saved for this server wins over the registry's default; both pass through
        // normalizeUrl.
        val baseUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", ServerRegistry.getServerUrl(this, server)).orEmpty())
        // Any blank field stops loading here, with the message in place of the grid.
        if (username.isBlank() || password.isBlank() || baseUrl.isBlank()) {
            showToast("Login invalido")
            showMessage("Login invalido")
            return null
        }
        return LoginData(server, baseUrl, username, password)
    }

    private fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
