/*
 * Builds the radio screen: station records stored as JSON in shared preferences are filtered,
 * grouped into fixed Brazilian regions plus an international group, and shown as a category list
 * beside a station grid. Choosing a category, typing a search or toggling a favorite recomputes
 * `visibleStations` from `allStations`, which is why every grid position refers to that filtered
 * list. A single ExoPlayer plays one station at a time. Each start request gets a new id and a
 * delayed timeout. Player listener callbacks and the timeout both write the status text and the
 * play/pause button label.
 */
package com.garbevan.ultimate

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.json.JSONArray
import java.text.Normalizer
import java.util.Locale

class RadioActivity : GarbevanActivity() {
    private lateinit var listCategories: ListView
    private lateinit var gridStations: GridView
    private lateinit var txtTitle: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var txtNowPlaying: TextView
    private lateinit var txtPlaybackState: TextView
    private lateinit var btnPlayPause: Button
    private lateinit var editSearch: EditText
    private var player: ExoPlayer? = null

    /**
     * Every station kept after loading, ordered by `REGION_ORDER` and by name within each region;
     * set once in `loadStations` and never changed afterwards.
     */
    private var allStations: List<RadioStation> = emptyList()
    /**
     * The subset shown in the grid; grid positions passed to `playStation` and `toggleFavorite`
     * index into this list, not into `allStations`.
     */
    private var visibleStations: List<RadioStation> = emptyList()
    private var categories: List<String> = emptyList()
    private var categoryCounts: List<Int> = emptyList()
    /**
     * Index into `categories`; `rebuildCategories` re-resolves it by name whenever the category
     * list changes.
     */
    private var selectedCategory = 0
    /**
     * Index of the highlighted grid cell, or -1 when the grid is empty.
     */
    private var selectedStation = -1
    private var currentStation: RadioStation? = null
    private var categoryAdapter: RadioCategoryAdapter? = null
    private var stationAdapter: RadioStationAdapter? = null
    /**
     * Incremented for each start in `startStationPlayback`, so a timeout posted for an earlier
     * request can tell it has been superseded.
     */
    private var playbackRequestId = 0
    private var playbackTimeout: Runnable? = null
    private val playbackHandler = Handler(Looper.getMainLooper())
    private var currentSearch: String = ""
    /**
     * True only while `clearSearch` empties the field, so the TextWatcher skips the filter pass
     * that `setText("")` would otherwise trigger.
     */
    private var clearingSearch: Boolean = false
    /**
     * Ids of favorite stations, loaded from and written back to the `RADIO_PREFS` store; the
     * station adapter receives this same set.
     */
    private val favoriteStationIds = linkedSetOf<String>()

    /**
     * Order matters: `loadFavorites` must run before `loadStations` because `rebuildCategories`
     * counts favorites, and `setupLists` needs the station and category lists already built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radio)
        listCategories = findViewById(R.id.listRadioCategories)
        gridStations = findViewById(R.id.gridRadioStations)
        txtTitle = findViewById(R.id.txtRadioTitle)
        txtEmpty = findViewById(R.id.txtRadioEmpty)
        txtNowPlaying = findViewById(R.id.txtRadioNowPlaying)
        txtPlaybackState = findViewById(R.id.txtRadioPlaybackState)
        btnPlayPause = findViewById(R.id.btnRadioPlayPause)
        editSearch = findViewById(R.id.editRadioSearch)
        applyTheme()
        setupPlayer()
        loadFavorites()
        loadStations()
        setupLists()
        setupSearch()

        btnPlayPause.setOnFocusChangeListener { _, hasFocus -> styleRadioActionButton(hasFocus) }
        styleRadioActionButton(btnPlayPause.hasFocus())

        // With a station that is already prepared, the button toggles between pause and play. With
        // no station chosen yet, it starts the first visible station.
        btnPlayPause.setOnClickListener {
            val activePlayer = player ?: return@setOnClickListener
            if (activePlayer.isPlaying) {
                activePlayer.pause()
            } else if (currentStation != null) {
                // An idle (after an error or timeout) or ended player has no stream to resume, so
                // the station is opened again.
                if (activePlayer.playbackState == Player.STATE_IDLE || activePlayer.playbackState == Player.STATE_ENDED) {
                    startStationPlayback(currentStation!!, activePlayer)
                } else {
                    activePlayer.play()
                }
            } else if (visibleStations.isNotEmpty()) {
                playStation(0)
            }
        }
    }

    /**
     * The favorite toggle uses `selectedStation`, so it acts on whichever grid cell is
     * highlighted, not on the cell that was clicked.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Menu ou botão vermelho na grade alterna a favorita; só o primeiro ACTION_DOWN conta.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            if (gridStations.hasFocus() && event.keyCode in setOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_RED)) {
                toggleFavorite(selectedStation)
                return true
            }
        }

        // Back or Escape leaves the screen only when the search field is unfocused and empty;
        // otherwise the first press clears the search and returns focus to the category list at
        // the current category.
        if (event.action == KeyEvent.ACTION_DOWN && (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            if (!editSearch.hasFocus() && currentSearch.isBlank()) {
                finish()
                return true
            }
            clearSearch()
            listCategories.requestFocus()
            listCategories.setSelection(selectedCategory)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The timeout is removed before the player is released, so a pending callback cannot call
     * `stop()` on a released player.
     */
    override fun onDestroy() {
        cancelPlaybackTimeout()
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun applyTheme() {
        val palette = GarbevanTheme.current(this)
        findViewById<View>(R.id.radioRoot).setBackgroundColor(palette.color(palette.root))
        findViewById<View>(R.id.radioCategoryPanel).setBackgroundColor(palette.color(palette.sidebar))
        txtTitle.setTextColor(palette.color(palette.accent))
        txtNowPlaying.setTextColor(palette.color(palette.text))
        txtPlaybackState.setTextColor(palette.color(palette.mutedText))
        styleRadioActionButton(btnPlayPause.hasFocus())
        applySearchTheme(editSearch.hasFocus())
    }

    /**
     * A new rounded background is built on every focus change. Focus draws a 4-pixel stroke in the
     * focus color and scales the button by 3.5%; without focus the stroke is 2 pixels in the
     * accent color.
     */
    private fun styleRadioActionButton(hasFocus: Boolean) {
        val palette = GarbevanTheme.current(this)
        btnPlayPause.background = GradientDrawable().apply {
            cornerRadius = 12f
            setColor(palette.color(palette.focusFill))
            setStroke(if (hasFocus) 4 else 2, palette.color(if (hasFocus) palette.focus else palette.accent))
        }
        // On a dark palette the focused label is forced to white; otherwise it uses the palette
        // text color.
        btnPlayPause.setTextColor(palette.color(if (hasFocus && !palette.isLight) "#FFFFFF" else palette.text))
        btnPlayPause.scaleX = if (hasFocus) 1.035f else 1f
        btnPlayPause.scaleY = if (hasFocus) 1.035f else 1f
    }

    /**
     * The search field looks like a card when idle and switches to the focus fill with a thicker
     * focus-colored stroke while it has focus.
     */
    private fun applySearchTheme(hasFocus: Boolean) {
        val palette = GarbevanTheme.current(this)
        val background = GradientDrawable().apply {
            cornerRadius = 12f
            setColor(if (hasFocus) palette.color(palette.focusFill) else palette.color(palette.card))
            setStroke(
                if (hasFocus) 3 else 1,
                palette.color(if (hasFocus) palette.focus else palette.cardStroke),
            )
        }
        editSearch.background = background
        editSearch.setTextColor(palette.color(palette.text))
        editSearch.setHintTextColor(palette.color(palette.mutedText))
    }

    /**
     * HTTP requests follow redirects between http and https. The network wake mode keeps the radio
     * streaming while the screen is off.
     */
    private fun setupPlayer() {
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultHttpDataSource.Factory()
                .setUserAgent("Demo Radio Player")
                .setAllowCrossProtocolRedirects(true)
        )
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                setWakeMode(C.WAKE_MODE_NETWORK)
                addListener(object : Player.Listener {
                    // Only buffering, ready and ended change state here. Reaching READY cancels
                    // the connect timeout, so a stream that connects within 15 s is never stopped
                    // by it.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_BUFFERING -> txtPlaybackState.text = "Conectando..."
                            Player.STATE_READY -> cancelPlaybackTimeout()
                            Player.STATE_ENDED -> {
                                cancelPlaybackTimeout()
                                txtPlaybackState.text = "Transmissao encerrada"
                                btnPlayPause.text = "Tentar novamente"
                                styleRadioActionButton(btnPlayPause.hasFocus())
                            }
                        }
                    }

                    // This callback also fires when playback stops for an error, so
                    // `onPlayerError` runs next and replaces the text with the unavailable
                    // message.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        txtPlaybackState.text = if (isPlaying) "Tocando agora" else "Pausado"
                        btnPlayPause.text = if (isPlaying) "Pausar" else "Continuar"
                        styleRadioActionButton(btnPlayPause.hasFocus())
                    }

                    // `markPlaybackUnavailable` sets an unaccented message, and the line after it
                    // overwrites that message with the accented one.
                    override fun onPlayerError(error: PlaybackException) {
                        markPlaybackUnavailable()
                        txtPlaybackState.text = "Esta estação está indisponível"
                        btnPlayPause.text = "Tentar novamente"
                        styleRadioActionButton(btnPlayPause.hasFocus())
                    }
                })
            }
    }

    /**
     * Builds `allStations` from a JSON array: inactive entries, blank names and non-http(s) URLs
     * are dropped, each station is assigned a region, duplicates are removed, and each region is
     * capped.
     */
    private fun loadStations() {
        val prefs = getSharedPreferences("garbevan_panel", MODE_PRIVATE)
        val json = prefs.getString("radios_json", "[]") ?: ""
        // A missing or unparsable preference yields an empty array, which leads to the empty-state
        // layout in `setupLists`.
        val array = try { JSONArray(json) } catch (_: Throwable) { JSONArray() }
        val raw = mutableListOf<RadioStation>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            if (!obj.optBoolean("active", true)) continue
            // Both the URL and the name fall back to alternate keys, so records such as
            // `{"url":..., "title":...}` are accepted as well.
            val url = obj.optString("streamUrl", obj.optString("url", "")).trim()
            val name = obj.optString("name", obj.optString("title", "")).trim()
            if (name.isBlank() || !isSupportedUrl(url)) continue
            val rawCategory = obj.optString("category", "Geral").trim().ifBlank { "Geral" }
            val rawState = obj.optString("state", obj.optString("stateCode", "")).trim()
            val regionRaw = obj.optString("region", obj.optString("countryGroup", ""))
            val stableRegion = inferRadioRegion(regionRaw, rawState, rawCategory)
            // Without an `id` field, the id becomes `radio_` plus the array index. Such favorites
            // match again only if the record keeps the same position.
            raw += RadioStation(
                id = obj.optString("id", "radio_$i"),
                name = name,
                category = rawCategory,
                region = stableRegion,
                state = resolveStateLabel(rawState, rawCategory),
                streamUrl = url,
                logoUrl = resolvePanelAssetUrl(obj.optString("logo", obj.optString("image", "")))
            )
        }
        val unique = raw.distinctBy { normalizeForLookup(it.streamUrl) }
        // Regions not named in `REGION_ORDER` would be dropped here, but `inferRadioRegion` only
        // returns names from that list. Example: 100 SUL stations sorted by name keep only the
        // first 90.
        val orderedLimited = REGION_ORDER.flatMap { region ->
            unique.filter { it.region == region }
                .sortedBy { it.name.lowercase(Locale("pt", "BR")) }
                // Limite de estações por região.
                .take(if (region == "INTERNACIONAIS") MAX_INTERNATIONAL_STATIONS else MAX_STATIONS_PER_REGION)
        }
        allStations = orderedLimited
        rebuildCategories()
        visibleStations = allStations
    }

    /**
     * Called once from `onCreate` after the data is loaded. It fills both lists and wires their
     * listeners.
     */
    private fun setupLists() {
        refreshCategoryList()
        applyStationFilter()

        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                categoryAdapter?.setSelectedPosition(position, listCategories)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        gridStations.setOnItemClickListener { _, _, position, _ -> playStation(position) }
        gridStations.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavorite(position)
            true
        }

        // Moving the D-pad highlight through the grid records the position used by the favorite
        // key in `dispatchKeyEvent`.
        gridStations.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedStation = position
                stationAdapter?.setSelectedPosition(position, gridStations)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        gridStations.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && visibleStations.isNotEmpty()) {
                // If the grid regains focus with no valid selection, the first cell is treated as
                // selected.
                selectedStation = gridStations.selectedItemPosition.takeIf { it in visibleStations.indices } ?: 0
                stationAdapter?.setSelectedPosition(selectedStation, gridStations)
            }
        }

        // With no stations at all, only the empty message stays visible; otherwise focus starts on
        // the first category.
        if (allStations.isEmpty()) {
            txtEmpty.visibility = View.VISIBLE
            gridStations.visibility = View.GONE
            listCategories.visibility = View.GONE
            btnPlayPause.visibility = View.GONE
        } else {
            txtEmpty.visibility = View.GONE
            listCategories.requestFocus()
            listCategories.setSelection(0)
        }

        listCategories.setOnItemClickListener { _, _, position, _ ->
            selectedCategory = position.coerceIn(categories.indices)
            categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
            // The search is cleared without filtering so that the list is filtered only once, on
            // the next line, with the new category.
            clearSearch(applyFilter = false)
            applyStationFilter()
            if (visibleStations.isNotEmpty()) {
                gridStations.requestFocus()
                gridStations.setSelection(0)
            }
        }
    }

    private fun setupSearch() {
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke refilters the grid immediately, using the trimmed text.
                if (clearingSearch) return
                currentSearch = s?.toString()?.trim().orEmpty()
                applyStationFilter()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Search, Done or Enter hide the soft keyboard and move focus to the first result; any
        // other action is left to the default handling.
        editSearch.setOnEditorActionListener { _, actionId, event ->
            val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            if (isSearchAction) {
                hideKeyboard()
                if (visibleStations.isNotEmpty()) {
                    gridStations.requestFocus()
                    gridStations.setSelection(0)
                }
                true
            } else false
        }

        editSearch.setOnClickListener { showKeyboard() }
        editSearch.setOnFocusChangeListener { _, hasFocus ->
            applySearchTheme(hasFocus)
            // O teclado não abre no foco; o texto atual fica selecionado.
            if (hasFocus) editSearch.selectAll()
        }
    }

    /**
     * Filtering has two stages: first by category, then, if the search is not blank, by a
     * case-insensitive substring match on name, category, region or state. It then updates the
     * title, the empty message and the grid.
     */
    private fun applyStationFilter() {
        val category = categories.getOrNull(selectedCategory).orEmpty()
        val search = currentSearch.lowercase(Locale.ROOT)
        // Region categories match `station.region` ignoring case. TODAS keeps every station, and
        // FAVORITAS keeps the stations whose id is in the favorite set.
        val categoryItems = when (category) {
            CATEGORY_ALL -> allStations
            CATEGORY_FAVORITES -> allStations.filter { it.id in favoriteStationIds }
            else -> allStations.filter { it.region.equals(category, ignoreCase = true) }
        }
        // Example: the search "rio" inside SUDESTE keeps any station whose name, raw category,
        // region or state contains "rio", such as a state label "Rio de Janeiro".
        visibleStations = if (search.isBlank()) categoryItems else categoryItems.filter {
            it.name.lowercase(Locale.ROOT).contains(search) ||
                it.category.lowercase(Locale.ROOT).contains(search) ||
                it.region.lowercase(Locale.ROOT).contains(search) ||
                it.state.lowercase(Locale.ROOT).contains(search)
        }
        // The title shows the category and the result count separated by two spaces, e.g. "SUL
        // 12", or "RÁDIO  250" for TODAS.
        val title = if (category == CATEGORY_ALL) "RÁDIO" else category.uppercase(Locale("pt", "BR"))
        txtTitle.text = "$title  ${visibleStations.size}"
        txtEmpty.text = when {
            allStations.isEmpty() -> "Nenhuma estação cadastrada.\nAdicione as estações na aba Rádio do painel."
            category == CATEGORY_FAVORITES -> "Nenhuma rádio favorita.\nSegure OK em um card para favoritar."
            else -> "Nenhuma rádio encontrada nesta pesquisa."
        }
        txtEmpty.visibility = if (visibleStations.isEmpty()) View.VISIBLE else View.GONE
        gridStations.visibility = if (visibleStations.isEmpty()) View.GONE else View.VISIBLE
        refreshStationGrid()
    }

    /**
     * `clearingSearch` is set around `setText("")` so the TextWatcher does not run its own filter.
     * Callers that filter afterwards pass `applyFilter = false`.
     */
    private fun clearSearch(applyFilter: Boolean = true) {
        clearingSearch = true
        currentSearch = ""
        editSearch.setText("")
        clearingSearch = false
        hideKeyboard()
        if (applyFilter) applyStationFilter()
    }

    private fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(editSearch.windowToken, 0)
    }


    /**
     * The grid adapter is created on the first call and only updated after that. The now-playing
     * id is passed again each time so the playing station stays marked after a refilter.
     */
    private fun refreshStationGrid() {
        val adapter = stationAdapter
        if (adapter == null) {
            val newAdapter = RadioStationAdapter(this, visibleStations, favoriteStationIds)
            newAdapter.setPlayingId(currentStation?.id.orEmpty())
            gridStations.adapter = newAdapter
            stationAdapter = newAdapter
        } else {
            adapter.updateData(visibleStations, favoriteStationIds)
            adapter.setPlayingId(currentStation?.id.orEmpty())
        }
        // Every refresh resets the logical selection to the first cell; `toggleFavorite` moves it
        // back afterwards.
        selectedStation = if (visibleStations.isEmpty()) -1 else 0
    }

    /**
     * The stored set is copied into the local linked set, so later edits to the local set do not
     * touch the stored value.
     */
    private fun loadFavorites() {
        favoriteStationIds.clear()
        val prefs = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
        favoriteStationIds.addAll(prefs.getStringSet(PREF_FAVORITES, emptySet()).orEmpty())
    }

    /**
     * `position` indexes `visibleStations`. The favorite set is saved after each toggle, then the
     * category counts, category list and grid are rebuilt.
     */
    private fun toggleFavorite(position: Int) {
        val station = visibleStations.getOrNull(position) ?: return
        // `add` returns false when the id is already present, which turns the call into a removal.
        val adding = favoriteStationIds.add(station.id)
        if (!adding) favoriteStationIds.remove(station.id)
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit()
            .putStringSet(PREF_FAVORITES, favoriteStationIds.toSet()).apply()
        // The current category name is passed so the selection stays on the same category by name
        // after the list is rebuilt.
        rebuildCategories(categories.getOrNull(selectedCategory).orEmpty())
        refreshCategoryList()
        applyStationFilter()
        if (visibleStations.isNotEmpty()) {
            // Inside FAVORITAS the removed station leaves the grid, so the old position is
            // clamped. Example: removing the last of 3 favorites at position 2 leaves 2 items and
            // selects position 1.
            val keep = position.coerceIn(visibleStations.indices)
            selectedStation = keep
            gridStations.requestFocus()
            gridStations.setSelection(keep)
        }
        Toast.makeText(this, "${station.name}${if (adding) " adicionada às favoritas" else " removida das favoritas"}", Toast.LENGTH_SHORT).show()
    }

    /**
     * `categories` and `categoryCounts` stay parallel lists. A region appears only if it has at
     * least one station, while TODAS and FAVORITAS are always present, even at a count of zero.
     */
    private fun rebuildCategories(preferredCategory: String = categories.getOrNull(selectedCategory).orEmpty()) {
        val order = listOf(CATEGORY_ALL, CATEGORY_FAVORITES) + REGION_ORDER
        categories = order.filter { category ->
            when (category) {
                CATEGORY_ALL -> true
                CATEGORY_FAVORITES -> true
                else -> allStations.any { it.region == category }
            }
        }
        categoryCounts = categories.map { category ->
            when (category) {
                CATEGORY_ALL -> allStations.size
                CATEGORY_FAVORITES -> allStations.count { it.id in favoriteStationIds }
                else -> allStations.count { it.region == category }
            }
        }
        // If the preferred category no longer exists, the selection falls back to index 0, which
        // is TODAS.
        selectedCategory = categories.indexOf(preferredCategory).takeIf { it >= 0 } ?: 0
    }

    /**
     * A new adapter is created on every call, so the counts shown are always those from the last
     * `rebuildCategories`.
     */
    private fun refreshCategoryList() {
        val adapter = RadioCategoryAdapter(this, categories, categoryCounts)
        listCategories.adapter = adapter
        adapter.setSelectedPosition(selectedCategory, listCategories)
        categoryAdapter = adapter
        listCategories.setSelection(selectedCategory)
    }

    /**
     * The region, state and category values are checked in that order, and the first value that
     * matches any rule decides. Example: region "", state "sp" gives "SP", then SUDESTE. Category
     * "Brasil / Bahia" gives "BRASIL / BAHIA": it matches no whole value, but its last segment
     * "BAHIA" maps to NORDESTE.
     */
    private fun inferRadioRegion(rawRegion: String, rawState: String, rawCategory: String): String {
        val values = listOf(rawRegion, rawState, rawCategory).map { normalizeForLookup(it) }
        values.forEach { value ->
            when {
                value == "NORTE" -> return "NORTE"
                value == "NORDESTE" -> return "NORDESTE"
                value in setOf("CENTRO OESTE", "CENTRO-OESTE") -> return "CENTRO-OESTE"
                value == "SUDESTE" -> return "SUDESTE"
                value == "SUL" -> return "SUL"
                value in setOf("BRASIL", "NACIONAL", "NACIONAIS", "MUSICAS") -> return "BRASIL"
                // A country matches exactly or as a prefix followed by " /", so "PORTUGAL /
                // LISBOA" is international while "PORTUGALIA" is not.
                value.startsWith("INTERNACIONAL") || INTERNATIONAL_PREFIXES.any { value == it || value.startsWith("$it /") } -> return "INTERNACIONAIS"
                STATE_REGION_ALIASES[value] != null -> return STATE_REGION_ALIASES[value]!!
                // The second alias lookup uses only the text after the last slash; with no slash
                // the fallback is "", which matches no alias.
                STATE_REGION_ALIASES[value.substringAfterLast("/", "").trim()] != null -> return STATE_REGION_ALIASES[value.substringAfterLast("/", "").trim()]!!
            }
        }
        return "BRASIL"
    }

    /**
     * An explicit state is kept as given. Otherwise a category such as "Brasil / Bahia" yields
     * "Bahia" in its original casing, and any other category yields "".
     */
    private fun resolveStateLabel(rawState: String, category: String): String = when {
        rawState.isNotBlank() -> rawState
        normalizeForLookup(category).startsWith("BRASIL /") -> category.substringAfterLast("/").trim()
        else -> ""
    }

    /**
     * Decomposes accented letters and strips the combining marks before upper-casing, so "São
     * Paulo" becomes "SAO PAULO" and "Centro-Oeste" becomes "CENTRO-OESTE".
     */
    private fun normalizeForLookup(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .uppercase(Locale.ROOT)

    /**
     * `position` indexes `visibleStations`. Selecting the station that is already current pauses
     * it if it is playing, or restarts its stream otherwise.
     */
    private fun playStation(position: Int) {
        val station = visibleStations.getOrNull(position) ?: return
        val activePlayer = player ?: return

        // Stations are compared by id, so the same station selected from another category or
        // search still counts as current.
        if (currentStation?.id == station.id) {
            if (activePlayer.isPlaying) {
                activePlayer.pause()
            } else {
                startStationPlayback(station, activePlayer)
            }
            return
        }

        currentStation = station
        txtNowPlaying.text = station.name
        txtPlaybackState.text = "Conectando..."
        btnPlayPause.text = "Pausar"
        stationAdapter?.setPlayingId(station.id)
        startStationPlayback(station, activePlayer)
    }

    /**
     * Validates the URI, arms a connect timeout tied to a new request id, then replaces whatever
     * the player holds with this stream and starts it.
     */
    private fun startStationPlayback(station: RadioStation, activePlayer: ExoPlayer) {
        val uri = runCatching { Uri.parse(station.streamUrl) }.getOrNull()
        val scheme = uri?.scheme?.lowercase(Locale.ROOT)
        // A URI without a host or with any scheme other than http or https is rejected before the
        // player is touched.
        if (uri == null || uri.host.isNullOrBlank() || scheme !in setOf("http", "https")) {
            markPlaybackUnavailable()
            return
        }

        // Any timeout posted for an earlier request now fails the id check, even if it was not
        // removed.
        val requestId = ++playbackRequestId
        cancelPlaybackTimeout()
        val timeout = Runnable {
            // A stale timeout does nothing. A current one stops the stream only if the player
            // never reached READY within `RADIO_CONNECT_TIMEOUT_MS`.
            if (requestId != playbackRequestId) return@Runnable
            if (activePlayer.playbackState != Player.STATE_READY) {
                runCatching {
                    activePlayer.stop()
                    activePlayer.clearMediaItems()
                }
                markPlaybackUnavailable()
            }
        }
        playbackTimeout = timeout
        // The timeout is posted before `prepare`, so the 15-second window covers connecting and
        // buffering.
        playbackHandler.postDelayed(timeout, RADIO_CONNECT_TIMEOUT_MS)

        // `stop` and `clearMediaItems` come first so the previous stream is dropped before the new
        // item is prepared. Any exception marks the station unavailable instead of crashing the
        // screen.
        runCatching {
            activePlayer.stop()
            activePlayer.clearMediaItems()
            activePlayer.setMediaItem(MediaItem.fromUri(uri))
            activePlayer.prepare()
            activePlayer.playWhenReady = true
        }.onFailure {
            markPlaybackUnavailable()
        }
    }

    private fun cancelPlaybackTimeout() {
        playbackTimeout?.let { playbackHandler.removeCallbacks(it) }
        playbackTimeout = null
    }

    /**
     * Shows the unavailable state and pauses the player. It leaves `currentStation` unchanged, so
     * the button's retry path can reopen the same stream.
     */
    private fun markPlaybackUnavailable() {
        cancelPlaybackTimeout()
        txtPlaybackState.text = "Esta estacao esta indisponivel"
        btnPlayPause.text = "Tentar novamente"
        runCatching { player?.pause() }
    }

    /**
     * Only the scheme prefix is checked here, case-insensitively; the host is checked later in
     * `startStationPlayback`.
     */
    private fun isSupportedUrl(value: String): Boolean {
        val lower = value.lowercase(Locale.ROOT)
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    /**
     * Absolute http(s), data, content and file references pass through unchanged. Any other value
     * is treated as a path relative to the panel asset base, with leading slashes removed, so
     * "/logos/a.png" becomes the base plus "logos/a.png".
     */
    private fun resolvePanelAssetUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        val lower = value.lowercase(Locale.ROOT)
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("data:") ||
            lower.startsWith("content:") || lower.startsWith("file:")
        ) return value
        return PANEL_ASSET_BASE_URL + value.trimStart('/')
    }

    companion object {
        private const val CATEGORY_ALL = "TODAS"
        private const val CATEGORY_FAVORITES = "FAVORITAS"
        /**
         * Time given to each stream to reach READY before it is stopped and marked unavailable.
         */
        private const val RADIO_CONNECT_TIMEOUT_MS = 15_000L
        private const val RADIO_PREFS = "garbevan_radio"
        private const val PREF_FAVORITES = "favorite_station_ids"
        /**
         * Caps applied in `loadStations` after sorting by name; the international group is allowed
         * twice as many stations as each Brazilian region.
         */
        private const val MAX_STATIONS_PER_REGION = 90
        private const val MAX_INTERNATIONAL_STATIONS = 180
        private const val PANEL_ASSET_BASE_URL = "https://panel.example/panel-assets/"
        /**
         * Sets the region order in the grid and in the category list after TODAS and FAVORITAS. It
         * is also the only set of region values `inferRadioRegion` returns.
         */
        private val REGION_ORDER = listOf("NORTE", "NORDESTE", "CENTRO-OESTE", "SUDESTE", "SUL", "BRASIL", "INTERNACIONAIS")
        private val INTERNATIONAL_PREFIXES = setOf(
            "EUA", "ESTADOS UNIDOS", "CANADA", "MEXICO", "ARGENTINA", "PORTUGAL", "ESPANHA", "ITALIA", "REINO UNIDO",
            "FRANCA", "ALEMANHA", "HOLANDA", "PAISES BAIXOS", "BELGICA", "SUICA", "AUSTRIA", "IRLANDA", "JAPAO",
            "COREIA", "CHINA", "INDIA", "AUSTRALIA", "NOVA ZELANDIA", "COLOMBIA", "CHILE", "URUGUAI", "PARAGUAI",
            "PERU", "BOLIVIA", "VENEZUELA", "EQUADOR", "COSTA RICA", "CUBA", "REPUBLICA DOMINICANA"
        )
        /**
         * Keys are compared with the output of `normalizeForLookup`, so they are unaccented upper
         * case; both two-letter codes and full state names map to a region.
         */
        private val STATE_REGION_ALIASES = mapOf(
            "AC" to "NORTE", "ACRE" to "NORTE", "AP" to "NORTE", "AMAPA" to "NORTE", "AM" to "NORTE", "AMAZONAS" to "NORTE",
            "PA" to "NORTE", "PARA" to "NORTE", "RO" to "NORTE", "RONDONIA" to "NORTE", "RR" to "NORTE", "RORAIMA" to "NORTE",
            "TO" to "NORTE", "TOCANTINS" to "NORTE", "AL" to "NORDESTE", "ALAGOAS" to "NORDESTE", "BA" to "NORDESTE", "BAHIA" to "NORDESTE",
            "CE" to "NORDESTE", "CEARA" to "NORDESTE", "MA" to "NORDESTE", "MARANHAO" to "NORDESTE", "PB" to "NORDESTE", "PARAIBA" to "NORDESTE",
            "PE" to "NORDESTE", "PERNAMBUCO" to "NORDESTE", "PI" to "NORDESTE", "PIAUI" to "NORDESTE", "RN" to "NORDESTE", "RIO GRANDE DO NORTE" to "NORDESTE",
            "SE" to "NORDESTE", "SERGIPE" to "NORDESTE", "DF" to "CENTRO-OESTE", "DISTRITO FEDERAL" to "CENTRO-OESTE", "GO" to "CENTRO-OESTE",
            "GOIAS" to "CENTRO-OESTE", "MT" to "CENTRO-OESTE", "MATO GROSSO" to "CENTRO-OESTE", "MS" to "CENTRO-OESTE", "MATO GROSSO DO SUL" to "CENTRO-OESTE",
            "ES" to "SUDESTE", "ESPIRITO SANTO" to "SUDESTE", "MG" to "SUDESTE", "MINAS GERAIS" to "SUDESTE", "RJ" to "SUDESTE", "RIO DE JANEIRO" to "SUDESTE",
            "SP" to "SUDESTE", "SAO PAULO" to "SUDESTE", "PETROPOLIS" to "SUDESTE", "PR" to "SUL", "PARANA" to "SUL", "RS" to "SUL", "RIO GRANDE DO SUL" to "SUL",
            "SC" to "SUL", "SANTA CATARINA" to "SUL"
        )
    }
}
