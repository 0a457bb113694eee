/*
 * Shows one series' details, seasons and episodes, and starts playback of a chosen episode.
 * onCreate reads the launch extras, shows the placeholder text and the cover, and then requests
 * the series info with the saved login. The response fills the title, synopsis and meta line, then
 * builds the season list, and choosing a season rebuilds the episode list. When images or facts
 * are missing or fail to load, an external metadata lookup fills them in, but only if no newer
 * image load has started since. Favorites and resume positions are kept in SharedPreferences under
 * keys built from the series id.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.SeriesEpisode
import com.garbevan.ultimate.network.SeriesInfoResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that shows one series and its episodes. Season and episode rows take their highlight from
 * adapter fields that the list listeners update, not from the ListView's own selection states.
 */
class SeriesDetailActivity : GarbevanActivity() {

    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_CATEGORY_ID = "series_category_id"
        const val EXTRA_CATEGORY_NAME = "series_category_name"
        const val EXTRA_INITIAL_SEASON = "series_initial_season"
        /**
         * Preferences file that holds saved resume positions; the player receives its name so it
         * can use the same store.
         */
        private const val CONTINUE_PREFS = "garbevan_continue_series"
        /**
         * Back taps that come within this many milliseconds of onCreate are ignored.
         */
        private const val OPEN_GUARD_MS = 850L
    }

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtPath: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtSynopsis: TextView
    private lateinit var listSeasons: ListView
    private lateinit var listEpisodes: ListView
    private lateinit var txtEpisodesTitle: TextView
    private lateinit var btnFavorite: Button
    private lateinit var btnBack: ImageButton

    /**
     * Stays -1 when the extra is absent; loadSeriesInfo treats any value of zero or below as an
     * invalid series.
     */
    private var seriesId: Int = -1
    private var seriesName: String = "Serie"
    private var cover: String? = null
    /**
     * Last URL passed to loadImage. Late callbacks compare it with the URL they started from and
     * do nothing if another load has begun since.
     */
    private var loadedImageUrl: String? = null
    private var categoryName: String = ""
    private var initialSeason: String = ""
    /**
     * Episodes keyed by season key, in the order set in applySeriesInfo; seasonKeys holds the same
     * keys in the same order.
     */
    private var episodesBySeason: Map<String, List<SeriesEpisode>> = emptyMap()
    private var currentEpisodes: List<SeriesEpisode> = emptyList()
    private var seasonKeys: List<String> = emptyList()

    private var seasonAdapter: SeasonAdapter? = null
    private var episodeAdapter: EpisodeAdapter? = null
    /**
     * Index into seasonKeys of the season whose episodes are shown; the LEFT key and the episode
     * rows' season number read it.
     */
    private var selectedSeasonPosition = 0
    private var selectedEpisodePosition = 0
    private var openedAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded before anything else so the back-button guard measures from the moment the
        // screen opened.
        openedAtMs = SystemClock.elapsedRealtime()
        setContentView(R.layout.activity_series_detail)

        imgBackdrop = findViewById(R.id.imgSeriesBackdrop)
        imgPoster = findViewById(R.id.imgSeriesPoster)
        txtTitle = findViewById(R.id.txtSeriesTitle)
        txtPath = findViewById(R.id.txtSeriesPath)
        txtMeta = findViewById(R.id.txtSeriesMeta)
        txtSynopsis = findViewById(R.id.txtSeriesSynopsis)
        listSeasons = findViewById(R.id.listSeasons)
        listEpisodes = findViewById(R.id.listEpisodes)
        txtEpisodesTitle = findViewById(R.id.txtEpisodesTitle)
        btnFavorite = findViewById(R.id.btnFavoriteSeries)
        btnBack = findViewById(R.id.btnBackSeries)
        // Runs after every view is bound, because it resizes btnBack, imgPoster and listSeasons.
        applyCompactMobileLayoutIfNeeded()

        seriesId = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: "Serie"
        cover = intent.getStringExtra(EXTRA_SERIES_COVER)
        categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME) ?: ""
        initialSeason = intent.getStringExtra(EXTRA_INITIAL_SEASON)?.trim().orEmpty()

        applyBaseInfo()
        setupListeners()
        // Posted so focus is requested after the first layout; setupSeasonsAndEpisodes later moves
        // focus to the season list once data arrives.
        btnFavorite.post { btnFavorite.requestFocus() }
        loadSeriesInfo()
    }

    /**
     * Shrinks the season panel, back button, poster and season list spacing, but only on touch
     * devices that are not TVs and whose screen is under 500dp tall. A phone held in landscape at
     * 411dp gets the compact sizes, while a TV or a 600dp tablet keeps the layout as inflated.
     */
    private fun applyCompactMobileLayoutIfNeeded() {
        val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        val isTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        if (isTv || !isTouch || resources.configuration.screenHeightDp >= 500) return

        val panel = findViewById<LinearLayout>(R.id.seriesSeasonPanel)
        val panelParams = panel.layoutParams as LinearLayout.LayoutParams
        panelParams.width = dpToPx(230)
        panel.layoutParams = panelParams
        val panelPadding = dpToPx(10)
        panel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding)

        btnBack.layoutParams = btnBack.layoutParams.apply {
            width = dpToPx(40)
            height = dpToPx(40)
        }

        imgPoster.layoutParams = (imgPoster.layoutParams as LinearLayout.LayoutParams).apply {
            width = dpToPx(78)
            height = dpToPx(108)
            topMargin = dpToPx(4)
        }

        val seasonsTitle = findViewById<TextView>(R.id.txtSeasonsTitle)
        seasonsTitle.textSize = 14f
        seasonsTitle.layoutParams = (seasonsTitle.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dpToPx(6)
        }

        listSeasons.dividerHeight = dpToPx(4)
        listSeasons.layoutParams = (listSeasons.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dpToPx(4)
        }
        panel.requestLayout()
    }

    // D-pad navigation between the favorite button, the season list and the episode list.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; any other key, or a case whose focus condition
        // does not hold, goes to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Pressing UP while the favorite button has focus is consumed, so focus stays on
                // the button instead of leaving it.
                KeyEvent.KEYCODE_DPAD_UP -> if (btnFavorite.hasFocus()) {
                    btnFavorite.requestFocus()
                    return true
                }
                // LEFT from the episode list returns to the season list and restores the season
                // that is currently shown.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (listEpisodes.hasFocus()) {
                    listSeasons.requestFocus()
                    listSeasons.setSelection(selectedSeasonPosition)
                    return true
                }
                // RIGHT is taken only when the current season has episodes, so focus never moves
                // into an empty list.
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (listSeasons.hasFocus() && currentEpisodes.isNotEmpty()) {
                    listEpisodes.requestFocus()
                    listEpisodes.setSelection(selectedEpisodePosition.coerceAtLeast(0))
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun setupListeners() {
        // Back is ignored during the first OPEN_GUARD_MS after opening. For example, a tap at 600
        // ms does nothing and a tap at 900 ms finishes the screen.
        btnBack.setOnClickListener {
            val elapsed = SystemClock.elapsedRealtime() - openedAtMs
            if (elapsed < OPEN_GUARD_MS) return@setOnClickListener
            finish()
        }
        btnFavorite.setOnClickListener { toggleFavorite() }
        // The tint and state animator are cleared so the GradientDrawable set in
        // styleFavoriteButton shows as-is and no press animation changes the button.
        btnFavorite.backgroundTintList = null
        btnFavorite.stateListAnimator = null
        // Each focus change restyles the button; the active flag is read again from preferences
        // through the default parameter.
        btnFavorite.setOnFocusChangeListener { _, hasFocus -> styleFavoriteButton(hasFocus) }
        styleFavoriteButton(btnFavorite.hasFocus())

        listSeasons.setOnItemClickListener { _, _, position, _ ->
            selectSeason(position, moveFocusToEpisodes = true)
        }
        // Moving the D-pad over seasons only changes the highlight; the episode list changes only
        // when a season is clicked.
        listSeasons.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                seasonAdapter?.focusedPosition = position
                seasonAdapter?.notifyDataSetChanged()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Setting focusedPosition to -1 removes the other list's highlight, because getView
        // highlights a row only when its position equals focusedPosition.
        listSeasons.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                episodeAdapter?.focusedPosition = -1
            } else {
                seasonAdapter?.focusedPosition = -1
            }
            seasonAdapter?.notifyDataSetChanged()
            episodeAdapter?.notifyDataSetChanged()
        }

        // A click records the episode as both selected and focused before playing it, so the row
        // stays highlighted on return.
        listEpisodes.setOnItemClickListener { _, _, position, _ ->
            selectedEpisodePosition = position
            episodeAdapter?.selectedPosition = position
            episodeAdapter?.focusedPosition = position
            episodeAdapter?.notifyDataSetChanged()
            playEpisode(currentEpisodes.getOrNull(position))
        }
        listEpisodes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedEpisodePosition = position
                episodeAdapter?.focusedPosition = position
                episodeAdapter?.notifyDataSetChanged()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // On regaining focus the episode list highlights the last remembered episode rather than
        // row 0.
        listEpisodes.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                seasonAdapter?.focusedPosition = -1
                episodeAdapter?.focusedPosition = selectedEpisodePosition
            } else {
                episodeAdapter?.focusedPosition = -1
            }
            seasonAdapter?.notifyDataSetChanged()
            episodeAdapter?.notifyDataSetChanged()
        }
    }

    private fun applyBaseInfo() {
        val theme = GarbevanTheme.current(this)
        txtPath.setTextColor(theme.color(theme.accent))
        txtEpisodesTitle.setTextColor(theme.color(theme.accent))
        txtTitle.text = seriesName
        // Category names pass through CategoryDisplayText.repair before they are shown; with no
        // category the path is just "Serie".
        txtPath.text = if (categoryName.isBlank()) "Serie" else "Serie > ${CategoryDisplayText.repair(categoryName)}"
        txtMeta.text = "Carregando temporadas..."
        txtSynopsis.text = "Buscando sinopse..."
        updateFavoriteButton()
        loadImage(cover)
        // At this point no release date or rating is known, so the external lookup always runs
        // here.
        enrichSeriesFromExternalIfNeeded(
            hasImage = !cover.isNullOrBlank(),
            hasReleaseDate = false,
            hasRating = false
        )
    }

    private fun loadSeriesInfo() {
        // Without a positive id no request is made and the screen keeps the unavailable texts.
        if (seriesId <= 0) {
            txtMeta.text = "Serie invalida"
            txtSynopsis.text = "Informacoes indisponiveis"
            return
        }

        // getLoginData shows its own toast when login data is missing, so returning here leaves
        // the loading placeholders on screen.
        val login = getLoginData() ?: return
        RetrofitClient.create(login.baseUrl).getSeriesInfo(login.username, login.password, seriesId)
            .enqueue(object : Callback<SeriesInfoResponse> {
                override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                    // Callbacks that arrive after the activity is finishing or destroyed skip all
                    // view updates.
                    if (isFinishing || isDestroyed) return
                    // A non-2xx response gives a null body, which applySeriesInfo handles;
                    // runCatching covers any exception thrown while building the screen from the
                    // data.
                    runCatching {
                        applySeriesInfo(response.body())
                    }.onFailure {
                        txtMeta.text = "Temporadas indisponiveis"
                        txtSynopsis.text = "Sinopse indisponivel"
                    }
                }

                override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {
                    if (isFinishing || isDestroyed) return
                    txtMeta.text = "Temporadas indisponiveis"
                    txtSynopsis.text = "Sinopse indisponivel"
                    // After a network failure, external metadata may still supply an image, rating
                    // or release date.
                    enrichSeriesFromExternalIfNeeded(
                        hasImage = !cover.isNullOrBlank(),
                        hasReleaseDate = false,
                        hasRating = false
                    )
                }
            })
    }

    private fun applySeriesInfo(body: SeriesInfoResponse?) {
        val info = body?.info
        // A non-blank poster from the response wins; otherwise the cover from the intent is used,
        // and an empty string if there is none.
        val displayCover = MovieImageResolver.poster(info)?.takeIf { it.isNotBlank() } ?: cover.orEmpty()
        txtTitle.text = info?.name?.takeIf { it.isNotBlank() } ?: seriesName
        txtSynopsis.text = info?.plot?.takeIf { it.isNotBlank() } ?: "Sinopse indisponivel"

        // Blank fields are dropped. For rating "8.1", genre "Drama" and a blank date the line
        // reads "Nota: 8.1  |  Drama"; with all three blank it reads "Informacoes indisponiveis".
        txtMeta.text = listOfNotNull(
            info?.rating?.takeIf { it.isNotBlank() }?.let { "Nota: $it" },
            info?.genre?.takeIf { it.isNotBlank() },
            info?.releaseDate?.takeIf { it.isNotBlank() }
        ).joinToString("  |  ").ifBlank { "Informacoes indisponiveis" }

        loadImage(displayCover)
        // The lookup is skipped only when an image, a release date and a rating are all present.
        enrichSeriesFromExternalIfNeeded(
            hasImage = displayCover.isNotBlank(),
            hasReleaseDate = !info?.releaseDate.isNullOrBlank(),
            hasRating = !info?.rating.isNullOrBlank()
        )
        // Seasons are ordered by their numeric key; non-numeric keys follow by name, each kept.
        episodesBySeason = (body?.episodes ?: emptyMap()).toSortedMap(compareBy<String>({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
        // sortedBy is stable and reads keys already in map order, so keys "10", "Especial", "2",
        // "1" become "1", "2", "10", "Especial".
        seasonKeys = episodesBySeason.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        setupSeasonsAndEpisodes()
    }

    /**
     * Fills gaps from external metadata. Facts replace the meta line only while it still shows an
     * unavailable text (it contains "indispon"), so a line built from real data is never
     * overwritten.
     */
    private fun enrichSeriesFromExternalIfNeeded(
        hasImage: Boolean,
        hasReleaseDate: Boolean,
        hasRating: Boolean
    ) {
        if (hasImage && hasReleaseDate && hasRating) return
        // Captured before the async call; the poster below is applied only if no other loadImage
        // call happened in between.
        val requestedUrl = loadedImageUrl
        ExternalMetadataProvider.fetchSeries(this, seriesName) { metadata ->
            if (isFinishing || isDestroyed || metadata == null) return@fetchSeries
            val facts = mutableListOf<String>()
            // Only the facts the server lacked are added, so a rating the server supplied is never
            // shown twice.
            if (!hasRating && !metadata.rating.isNullOrBlank()) facts.add("Nota: ${metadata.rating}")
            if (!hasReleaseDate && !metadata.releaseDate.isNullOrBlank()) facts.add("Lancamento: ${metadata.releaseDate}")
            if (facts.isNotEmpty() && txtMeta.text.toString().contains("indispon", ignoreCase = true)) {
                txtMeta.text = facts.joinToString("  |  ")
            }
            // The backdrop is preferred; the poster is used only when the backdrop is blank.
            val metadataPoster = metadata.backdropUrl.ifBlank { metadata.posterUrl }
            if (!hasImage && !metadataPoster.isNullOrBlank() && loadedImageUrl == requestedUrl) {
                loadImage(metadataPoster)
            }
        }
    }

    private fun setupSeasonsAndEpisodes() {
        // Each label shows the season key and its episode count, for example "Temporada 2 (8)".
        // With no seasons a single "Sem temporadas" row appears; clicking it does nothing, because
        // selectSeason finds no key at index 0.
        val seasonLabels = seasonKeys.map { season ->
            val total = episodesBySeason[season].orEmpty().size
            "Temporada $season ($total)"
        }.ifEmpty { listOf("Sem temporadas") }
        seasonAdapter = SeasonAdapter(seasonLabels)
        listSeasons.adapter = seasonAdapter

        // The first season shown is the one named by the launch extra, or index 0; focus moves to
        // the season list after the adapter is attached.
        if (seasonKeys.isNotEmpty()) {
            val requestedIndex = initialSeasonPosition()
            selectSeason(requestedIndex, moveFocusToEpisodes = false)
            listSeasons.post {
                listSeasons.requestFocus()
                listSeasons.setSelection(requestedIndex)
            }
        } else {
            // With no seasons the episode list gets an empty adapter, so it drops any rows shown
            // before.
            currentEpisodes = emptyList()
            episodeAdapter = EpisodeAdapter(emptyList())
            listEpisodes.adapter = episodeAdapter
            txtEpisodesTitle.text = "EPISODIOS"
        }
    }

    /**
     * Matches the requested season by digits with leading zeros removed, or by the whole text
     * ignoring case. "S02" becomes "2" and matches key "2" or "02"; "Especial" has no digits and
     * matches key "especial"; a blank request or no match gives 0.
     */
    private fun initialSeasonPosition(): Int {
        val requested = initialSeason
            .filter { it.isDigit() }
            .trimStart('0')
            .ifBlank { initialSeason.trim() }
        if (requested.isBlank()) return 0

        return seasonKeys.indexOfFirst { season ->
            season.equals(requested, ignoreCase = true) ||
                season.filter { it.isDigit() }.trimStart('0') == requested
        }.takeIf { it >= 0 } ?: 0
    }

    private fun selectSeason(position: Int, moveFocusToEpisodes: Boolean) {
        // Out-of-range positions, such as the "Sem temporadas" row, leave the state unchanged.
        val seasonKey = seasonKeys.getOrNull(position) ?: return
        selectedSeasonPosition = position
        // Each season starts at its first episode, so a remembered index from another season
        // cannot point past the new list.
        selectedEpisodePosition = 0
        // Episodes are ordered by number, and those without a number go last.
        currentEpisodes = episodesBySeason[seasonKey].orEmpty().sortedBy { it.episodeNum ?: Int.MAX_VALUE }
        txtEpisodesTitle.text = "Temporada $seasonKey"
        seasonAdapter?.selectedPosition = position
        seasonAdapter?.focusedPosition = position
        seasonAdapter?.notifyDataSetChanged()
        // A new adapter is built for each season, with row 0 selected and focused from the start.
        episodeAdapter = EpisodeAdapter(currentEpisodes).apply {
            selectedPosition = 0
            focusedPosition = 0
        }
        listEpisodes.adapter = episodeAdapter

        if (moveFocusToEpisodes && currentEpisodes.isNotEmpty()) {
            // Posted so focus and selection apply after the list has taken its new adapter.
            listEpisodes.post {
                listEpisodes.requestFocus()
                listEpisodes.setSelection(0)
            }
        }
    }

    private fun playEpisode(episode: SeriesEpisode?) {
        val episodeId = episode?.id
        // An episode without an id cannot form a stream URL, so a dialog is shown and nothing is
        // launched.
        if (episode == null || episodeId.isNullOrBlank()) {
            GarbevanMessageDialog.show(
                this,
                "Conteudo temporariamente indisponivel",
                "Este episodio nao possui um identificador valido."
            )
            return
        }
        val login = getLoginData() ?: return
        // The container extension is used only if it has 1 to 8 letters or digits after trimming:
        // " mkv " gives "mkv", while "m3u8?x" or a missing value gives "mp4".
        val extension = episode.containerExtension
            ?.trim()
            ?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
            ?: "mp4"
        // baseUrl has no trailing slash (getLoginData trims it), so this yields
        // base/series/user/pass/id.ext.
        val url = "${login.baseUrl}/series/${login.username}/${login.password}/$episodeId.$extension"
        // The same key names the resume entry and the content id given to the player for failures.
        val continueKey = continueEpisodeKey(episode)
        val resume = savedContinuePosition(continueKey)
        val intent = Intent(this, VlcPlayerActivity::class.java)
            .putExtra("stream_url", url)
            .putExtra("title", episode.title ?: "")
            .putExtra("continue_key", continueKey)
            .putExtra("continue_prefs", CONTINUE_PREFS)
            .putExtra("garbevan_failure_module", "series")
            .putExtra("garbevan_failure_content_id", continueKey)
            .putExtra("resume_position", resume)
            .putExtra("hide_back", true)

        // The lambda passed here repeats this same call for the same episode.
        SafeContentLauncher.openPlayer(this, intent, "series_episode") { playEpisode(episode) }
    }

    /**
     * Loads one URL into both the poster and the backdrop. The URL is recorded first so that
     * fallback callbacks from older loads can tell they are stale.
     */
    private fun loadImage(url: String?) {
        loadedImageUrl = url
        Glide.with(this)
            .load(GarbevanImageModel.from(url))
            .placeholder(R.mipmap.ic_launcher)
            .listener(seriesImageFallbackListener(imgPoster))
            .into(imgPoster)
        Glide.with(this)
            .load(GarbevanImageModel.from(url))
            .placeholder(R.mipmap.ic_launcher)
            .listener(seriesImageFallbackListener(imgBackdrop))
            .into(imgBackdrop)
    }

    /**
     * On a failed load, asks external metadata for an image and loads it into the view that
     * failed. This happens only if loadedImageUrl still equals the URL that failed, so a newer
     * image is never replaced.
     */
    private fun seriesImageFallbackListener(targetView: ImageView) =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                val failedUrl = loadedImageUrl
                ExternalMetadataProvider.fetchSeries(this@SeriesDetailActivity, seriesName) { metadata ->
                    if (isFinishing || isDestroyed || metadata == null || loadedImageUrl != failedUrl) return@fetchSeries
                    val fallbackUrl = metadata.backdropUrl.ifBlank { metadata.posterUrl }
                    if (fallbackUrl.isNullOrBlank()) return@fetchSeries
                    // This fallback request has no listener, so a second failure does not start
                    // another lookup.
                    Glide.with(this@SeriesDetailActivity)
                        .load(GarbevanImageModel.from(fallbackUrl))
                        .placeholder(R.mipmap.ic_launcher)
                        .into(targetView)
                }
                // Returning false lets Glide finish the failure normally; the fallback is loaded
                // separately once metadata arrives.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean = false
        }

    /**
     * Flips the stored flag for this series, then refreshes the label and colors from the stored
     * value.
     */
    private fun toggleFavorite() {
        val key = favoriteSeriesKey()
        val prefs: SharedPreferences = getSharedPreferences("garbevan_series_favorites", MODE_PRIVATE)
        val active = !prefs.getBoolean(key, false)
        prefs.edit().putBoolean(key, active).apply()
        updateFavoriteButton()
        showToast(if (active) "Salvo nos favoritos" else "Removido dos favoritos")
    }

    private fun updateFavoriteButton() {
        val active = getSharedPreferences("garbevan_series_favorites", MODE_PRIVATE)
            .getBoolean(favoriteSeriesKey(), false)
        btnFavorite.text = if (active) "SALVO" else "FAVORITAR"
        styleFavoriteButton(btnFavorite.hasFocus(), active)
    }

    /**
     * When active is omitted it is read from preferences, so focus callbacks always match the
     * stored favorite state.
     */
    private fun styleFavoriteButton(
        hasFocus: Boolean,
        active: Boolean = getSharedPreferences("garbevan_series_favorites", MODE_PRIVATE)
            .getBoolean(favoriteSeriesKey(), false)
    ) {
        val theme = GarbevanTheme.current(this)
        btnFavorite.background = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(theme.color(if (hasFocus) theme.focusFill else theme.card))
            setStroke(dpToPx(if (hasFocus) 3 else 1), theme.color(if (hasFocus) theme.focus else theme.cardStroke))
        }
        btnFavorite.setTextColor(
            when {
                // An active favorite shows gold text only when unfocused; when focused, the text
                // is white on dark themes and theme.text on light ones.
                active && !hasFocus -> Color.rgb(255, 216, 77)
                else -> theme.color(if (hasFocus && !theme.isLight) "#FFFFFF" else theme.text)
            }
        )
        btnFavorite.scaleX = if (hasFocus) 1.035f else 1.0f
        btnFavorite.scaleY = if (hasFocus) 1.035f else 1.0f
    }

    /**
     * Series with a positive id use "series_42"; otherwise the trimmed, lowercased name is the
     * key.
     */
    private fun favoriteSeriesKey(): String {
        return if (seriesId > 0) "series_$seriesId" else "series_${seriesName.lowercase().trim()}"
    }

    private fun continueEpisodeKey(episode: SeriesEpisode): String =
        "series_${seriesId}_episode_${episode.id.orEmpty()}"

    /**
     * Stored values are read as text after the first '|': "x|12345" gives 12345, while a missing
     * value, a value without '|', or non-numeric text gives 0.
     */
    private fun savedContinuePosition(key: String): Long {
        val saved = getSharedPreferences(CONTINUE_PREFS, MODE_PRIVATE).getString(key, null) ?: return 0L
        return saved.substringAfter('|', "0").toLongOrNull() ?: 0L
    }

    /**
     * Reads credentials saved for the current server under "<server>_user", "<server>_pass" and
     * "<server>_url". The server URL falls back to ServerRegistry, and trailing slashes are
     * trimmed. Returns null when any value is blank, showing a toast unless showError is false.
     */
    private fun getLoginData(showError: Boolean = true): LoginData? {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "SUPER 4K") ?: "SUPER 4K")
        val username = prefs.getString("${server}_user", "") ?: ""
        val password = prefs.getString("${server}_pass", "") ?: ""
        val baseUrl = (prefs.getString("${server}_url", ServerRegistry.getServerUrl(this, server)) ?: "").trimEnd('/')
        if (username.isBlank() || password.isBlank() || baseUrl.isBlank()) {
            if (showError) {
                showToast("Login invalido")
            }
            return null
        }
        return LoginData(baseUrl, username, password)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates toward zero: 230dp at density 2.0 gives 460 px, and 10dp at 1.5 gives 15.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    private inner class SeasonAdapter(
        private val items: List<String>
    ) : BaseAdapter() {
        var selectedPosition = 0
        var focusedPosition = 0

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): String = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        // Reuses the row's TextView when one is passed in. A row gets the focus fill only while
        // the season list has focus and the row is at focusedPosition; otherwise the selected
        // season gets the card color and the others are transparent.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val theme = GarbevanTheme.current(this@SeriesDetailActivity)
            val view = (convertView as? TextView) ?: TextView(this@SeriesDetailActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(16), 0, dpToPx(10), 0)
                maxLines = 1
            }
            val hasFocus = listSeasons.hasFocus() && position == focusedPosition
            val isSelected = position == selectedPosition
            // View states are reset so that the list's selector states do not add their own
            // styling to the colors set below.
            view.isSelected = false
            view.isActivated = false
            view.isPressed = false
            view.text = items[position]
            view.textSize = 18f
            view.setTextColor(if (hasFocus) theme.color(if (theme.isLight) theme.text else "#FFFFFF") else theme.color(theme.text))
            view.setBackgroundColor(
                when {
                    hasFocus -> theme.color(theme.focusFill)
                    isSelected -> theme.color(theme.card)
                    else -> Color.TRANSPARENT
                }
            )
            view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(58))
            return view
        }
    }

    private inner class EpisodeAdapter(
        private val items: List<SeriesEpisode>
    ) : BaseAdapter() {
        var selectedPosition = 0
        var focusedPosition = 0

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): SeriesEpisode = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = convertView as? ViewGroup
                ?: layoutInflater.inflate(R.layout.item_series_episode, parent, false) as ViewGroup
            val episode = items[position]
            val thumb = row.findViewById<ImageView>(R.id.imgEpisodeThumb)
            val title = row.findViewById<TextView>(R.id.txtEpisodeTitle)
            val plot = row.findViewById<TextView>(R.id.txtEpisodePlot)
            // Episodes without a number use their position plus one, so the third row without a
            // number is shown as 3.
            val episodeNumber = episode.episodeNum ?: (position + 1)
            val episodeTitle = episode.title?.takeIf { it.isNotBlank() } ?: "Episodio $episodeNumber"
            val hasFocus = listEpisodes.hasFocus() && position == focusedPosition
            val theme = GarbevanTheme.current(this@SeriesDetailActivity)
            // Season number for lookups comes from the digits of the current key ("3" gives 3,
            // "S01" gives 1). A key without digits, such as "Especial" at index 4, falls back to
            // the index plus one, which gives 5.
            val selectedSeasonNumber = seasonKeys
                .getOrNull(selectedSeasonPosition)
                ?.filter { it.isDigit() }
                ?.toIntOrNull()
                ?: selectedSeasonPosition + 1
            val rowKey = "series_${seriesId}_${selectedSeasonNumber}_${episodeNumber}_${episode.id.orEmpty()}"

            // The tag lets late image callbacks detect a recycled row.
            row.tag = rowKey
            title.text = "$episodeNumber. $episodeTitle"
            plot.text = episode.info?.plot?.takeIf { it.isNotBlank() } ?: "Sinopse indisponivel"

            // Rows are not focusable, so the ListView keeps focus and its selection events drive
            // the highlight.
            row.isFocusable = false
            row.isFocusableInTouchMode = false
            row.isSelected = false
            row.isActivated = false
            row.isPressed = false
            row.setBackgroundColor(
                when {
                    hasFocus -> theme.color(theme.focusFill)
                    else -> theme.color(theme.card)
                }
            )

            val fallbackImage = getDrawable(R.drawable.bg_cover_placeholder)
            val episodeImage = episode.info?.movie_image?.takeIf { it.isNotBlank() }
            // With no server image, any pending Glide request on this view is cleared first, so a
            // recycled row does not receive the previous episode's image.
            if (episodeImage.isNullOrBlank()) {
                Glide.with(this@SeriesDetailActivity).clear(thumb)
                thumb.setImageDrawable(fallbackImage)
                loadExternalEpisodeImage(row, rowKey, selectedSeasonNumber, episodeNumber, thumb)
            } else {
                Glide.with(this@SeriesDetailActivity)
                    .load(GarbevanImageModel.from(episodeImage))
                    .placeholder(fallbackImage)
                    .error(fallbackImage)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed server image falls back to the external episode image,
                            // under the same row-tag check.
                            loadExternalEpisodeImage(row, rowKey, selectedSeasonNumber, episodeNumber, thumb)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean = false
                    })
                    .into(thumb)
            }

            row.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(112))
            return row
        }

        /**
         * Looks up an image for this season and episode number and loads it into the thumbnail.
         * The load happens only if the row still carries rowKey, since a recycled row may show
         * another episode by then.
         */
        fun loadExternalEpisodeImage(
            row: View,
            rowKey: String,
            seasonNumber: Int,
            episodeNumber: Int,
            thumb: ImageView
        ) {
            ExternalMetadataProvider.fetchSeriesEpisode(
                this@SeriesDetailActivity,
                seriesName,
                seasonNumber,
                episodeNumber
            ) { metadata ->
                if (isFinishing || isDestroyed || metadata == null || row.tag != rowKey) return@fetchSeriesEpisode
                // The backdrop is preferred, with the poster as fallback; if both are blank the
                // placeholder stays.
                val imageUrl = metadata.backdropUrl.ifBlank { metadata.posterUrl }
                if (imageUrl.isNullOrBlank()) return@fetchSeriesEpisode
                Glide.with(this@SeriesDetailActivity)
                    .load(GarbevanImageModel.from(imageUrl))
                    .into(thumb)
            }
        }
    }

    private data class LoginData(
        val baseUrl: String,
        val username: String,
        val password: String
    )
}
