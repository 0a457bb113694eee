package com.garbevan.ultimate

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.RetrofitClient
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveChannelsActivity : GarbevanActivity() {

    private var categories: List<Category> = emptyList()
    internal var categoryCounts: MutableList<Int> = mutableListOf()

    internal lateinit var txtTitle: TextView
    private lateinit var listChannels: ListView
    private lateinit var txtNow: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtSynopsis: TextView
    private lateinit var playerPanel: LinearLayout
    private lateinit var playerFrame: FrameLayout
    private lateinit var btnRecord: Button

    internal var currentCategoryId: String? = null

    internal var currentSearch: String = ""

    internal var favoritesOnlyMode = false

    internal var kidsMode = false

    internal var hotMode = false

    private var selectedCategory = 0

    internal var categoryChannels: MutableMap<String, List<LiveChannel>> = mutableMapOf()

    internal var allChannels: List<LiveChannel> = emptyList()

    internal var essentialChannelsCache: List<LiveChannel> = emptyList()

    private var pendingCategoryLoads = 0

    internal var audienceCategoryLoadGeneration = 0

    internal var isLoadingChannels = false

    private fun applyCompactMobileLiveLayoutIfNeeded() {
        val config = resources.configuration
        // Only screens shorter than 500dp get the compact layout.
        if (config.screenHeightDp >= 500) return

        // The player takes 40% of screen height, clamped to 128..155dp: 300dp gives 128, 360dp
        // gives 144, 450dp gives 155.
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
        // Both minimums are zeroed so the fixed 40dp height below is not raised by a larger
        // minimum.
        btnRecord.minHeight = 0
        btnRecord.minimumHeight = 0
        btnRecord.layoutParams = (btnRecord.layoutParams as LinearLayout.LayoutParams).apply {
            height = dpToPx(40)
            topMargin = dpToPx(4)
        }

        // Move the record button above the synopsis so it stays visible on short screens.
        val synopsisIndex = epgPanel.indexOfChild(txtSynopsis)
        val recordIndex = epgPanel.indexOfChild(btnRecord)
        // The button moves only if it sits after the synopsis; removing it first leaves
        // synopsisIndex unchanged, so it lands directly before the synopsis.
        if (synopsisIndex >= 0 && recordIndex > synopsisIndex) {
            epgPanel.removeView(btnRecord)
            epgPanel.addView(btnRecord, synopsisIndex)
        }

        playerFrame.requestLayout()
        epgPanel.requestLayout()
    }

    private fun applyRecordButtonTheme() {
        btnRecord.isFocusable = true
        btnRecord.isFocusableInTouchMode = true
        // The tint and state animator are cleared so the GradientDrawable from styleRecordButton
        // is drawn without a tint and without a press animation.
        btnRecord.backgroundTintList = null
        btnRecord.stateListAnimator = null
        btnRecord.nextFocusUpId = R.id.playerFrame
        btnRecord.nextFocusLeftId = R.id.listChannels
        btnRecord.setOnFocusChangeListener { _, hasFocus ->
            styleRecordButton(hasFocus)
        }
        // Down from the player leads to the record button, and up from the button leads back to
        // the player.
        playerFrame.nextFocusDownId = R.id.btnRecord
        styleRecordButton(btnRecord.hasFocus())
    }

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
        // Dark themes use white search text; light themes use the theme text color.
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
                    // The channel list is filtered by the primary DNS set and deduplicated by
                    // channelKey; an empty result or a failed request falls back to loading each
                    // category separately.
                    val directList =
                        response.body().orEmpty().filterByDns(primaryDns).distinctBy { channelKey(it) }

                    if (directList.isNotEmpty()) {
                        // Every category is mapped to an empty list; channels from this load are
                        // held only in allChannels.
                        for (category in liveCategories) {
                            categoryChannels[category.category_id] = emptyList()
                        }

                        allChannels = directList
                        // The cache is cleared because allChannels has just been replaced.
                        essentialChannelsCache = emptyList()
                        applyKidsChannelFilterIfNeeded()
                        applyHotChannelFilterIfNeeded()
                        rebuildSpecialCategoriesIfNeeded(liveCategories)
                        refreshNormalVisibleChannels()
                        updateChannelNumberMap()
                        updateCategoryAdapter()

                        isLoadingChannels = false
                        // Auto-play starts only when there is no search text and favorites-only
                        // mode is off.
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

    private fun refreshCompleteAudienceChannelsFromNetwork() {
        if (!kidsMode && !hotMode) return

        val login = getLoginData() ?: return
        // Each refresh takes a new generation number; responses carrying an older number are
        // dropped so only the latest refresh updates the lists.
        val generation = ++audienceCategoryLoadGeneration
        val api = RetrofitClient.create(login.baseUrl)

        api.getLiveCategories(login.username, login.password)
            .enqueue(object : Callback<List<Category>> {
                override fun onResponse(
                    call: Call<List<Category>>,
                    response: Response<List<Category>>
                ) {
                    if (generation != audienceCategoryLoadGeneration) return

                    val liveCategories = response.body().orEmpty()
                    loadCompleteAudienceChannelsByCategory(
                        api = api,
                        username = login.username,
                        password = login.password,
                        liveCategories = liveCategories,
                        seedChannels = emptyList(),
                        generation = generation
                    )
                }

                override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                    // Keep the current list if the request fails.
                }
            })
    }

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

        val merged = linkedMapOf<String, LiveChannel>()
        // Seed channels go in first, so a category result with the same channelKey replaces the
        // seed entry.
        for (channel in seedChannels) {
            merged[channelKey(channel)] = channel
        }

        var remaining = liveCategories.size

        // Success and failure both count down here, so the merge runs exactly once, after the last
        // category answers, even if some requests fail.
        fun finishCategoryLoad() {
            remaining--
            if (remaining > 0) return
            // A newer load or a closing activity makes this result stale, so it is discarded.
            if (generation != audienceCategoryLoadGeneration || isFinishing || isDestroyed) return

            val sorted = merged.values
                .distinctBy { channelKey(it) }
                .sortedBy { channelKey(it) }
            // The merged list replaces allChannels only if it holds more channels; an equal or
            // smaller result leaves the current list in place.
            if (sorted.size <= allChannels.size) return

            // The selection is remembered by id because the category list can be rebuilt below; if
            // that id is gone, the first category is selected.
            val selectedCategoryId = currentCategoryId
            allChannels = sorted
            essentialChannelsCache = emptyList()
            applyKidsChannelFilterIfNeeded()
            applyHotChannelFilterIfNeeded()
            rebuildSpecialCategoriesIfNeeded(liveCategories)
            refreshNormalVisibleChannels()
            updateChannelNumberMap()

            val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }
            selectedCategory = if (selectedIndex >= 0) selectedIndex else 0
            currentCategoryId = categories[selectedCategory].category_id
            txtTitle.text = CategoryDisplayText.repair(categories[selectedCategory].category_name)
            applyCurrentChannelFilter()
            updateCategoryAdapter()
            getLoginData()?.let(::saveSpecialLiveCache)
        }

        for (category in liveCategories) {
            api.getLiveStreams(username, password, category.category_id)
                .enqueue(object : Callback<List<LiveChannel>> {
                    override fun onResponse(
                        call: Call<List<LiveChannel>>,
                        response: Response<List<LiveChannel>>
                    ) {
                        // Stale responses return without counting down; their merge never runs.
                        if (generation != audienceCategoryLoadGeneration) return
                        for (channel in response.body().orEmpty()) {
                            if (shouldKeepChannelForMode(channel, category.category_name)) {
                                merged[channelKey(channel)] = channel
                            }
                        }
                        finishCategoryLoad()
                    }

                    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                        finishCategoryLoad()
                    }
                })
        }
    }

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

        // This counter is shared, so a new call resets it and any replies still arriving from an
        // earlier call also count it down.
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

                        // Positions in categoryCounts are offset by three from the index in
                        // liveCategories; the range check on write skips positions outside the
                        // list.
                        onCategoryChannelsLoaded(category, index + 3, channels)
                    }

                    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                        onCategoryChannelsLoaded(category, index + 3, emptyList())
                    }
                })
        }
    }

    private fun onCategoryChannelsLoaded(
        category: Category,
        categoryPosition: Int,
        channels: List<LiveChannel>
    ) {
        categoryChannels[category.category_id] = channels

        if (categoryPosition in categoryCounts.indices) {
            categoryCounts[categoryPosition] = channels.size
        }

        // Only the visible list is refiltered, and only when the loaded category is the one on
        // screen.
        if (currentCategoryId == category.category_id) {
            applyCurrentChannelFilter()
        }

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

}
