package com.garbevan.ultimate

import android.graphics.Color
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {
    internal lateinit var editChannelSearch: EditText
    internal var favoritesOnlyMode = false

    private lateinit var gridChannelCards: GridView

    internal var hotMode = false
    internal var kidsMode = false
    private lateinit var listChannels: ListView
    private lateinit var playerPanel: LinearLayout

    internal lateinit var txtTitle: TextView

    // Categorias e canais mantidos em memória
    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    internal var categoryCounts: MutableList<Int> = mutableListOf()

    internal var categoryChannels: MutableMap<String, List<LiveChannel>> = mutableMapOf()
    private var selectedCategory: Int = 0

    internal var allChannels: List<LiveChannel> = emptyList()

    internal var currentChannels: List<LiveChannel> = emptyList()
    private var channelNumberMap: Map<String, Int> = emptyMap()
    internal var essentialChannelsCache: List<LiveChannel> = emptyList()
    internal var currentCategoryId: String = "all"
    internal var currentSearch: String = ""
    internal var isLoadingChannels = false
    internal var hasLoadedDirectAllChannels = false

    /**
     * Rebuilds categories, channel lists, numbers and counts from a preloaded cache. When
     * audienceAlreadyFiltered is true, cache.allChannels is taken as already limited to the
     * current kids or hot audience.
     */
    private fun applyPreloadedLive(cache: LivePreloadStore.CachedLive, audienceAlreadyFiltered: Boolean) {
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
        // The three virtual entries always come first, so server categories start at position 3.
        // categoryCounts is indexed in parallel with this list.
        categories = listOf(
            Category("all", "TODOS"),
            Category("virtual_favorites", "FAVORITOS"),
            Category("virtual_essentials", "ESSENCIAIS")
        ) + gatedSourceCategories
        categoryNames = categories.map { it.category_name }

        val categoryNameById = cache.categories.associate { it.category_id to it.category_name }
        // Radio ids come from the full cache list, not the filtered one. Radio channels are
        // removed even though their categories were already dropped from the sidebar.
        val radioCategoryIds = if (!kidsMode && !hotMode) {
            cache.categories
                .filter { category -> isRadioCategoryName(category.category_name) }
                .map { category -> category.category_id }
                .toSet()
        } else {
            emptySet()
        }
        allChannels = if (kidsMode || hotMode) {
            if (audienceAlreadyFiltered) {
                cache.allChannels
            } else {
                // Channels are deduplicated by channelKey and sorted by normalized name. That
                // order then defines the 1-based channel numbers below.
                cache.allChannels
                    .filter { channel -> shouldKeepChannelForMode(channel, categoryNameById[channel.category_id].orEmpty()) }
                    .distinctBy { channel -> channelKey(channel) }
                    .sortedBy { channel -> normalizedChannelName(channel) }
            }
        } else {
            cache.allChannels.filterNot { channel -> radioCategoryIds.contains(channel.category_id) }
        }
        // Only apply the audience filters when the cache didn't already do it.
        if (!audienceAlreadyFiltered) {
            applyKidsChannelFilterIfNeeded()
            applyHotChannelFilterIfNeeded()
        }
        rebuildSpecialCategoriesIfNeeded(cache.categories)
        refreshNormalVisibleChannels()
        applyFavoritesOnlyIfNeeded()

        channelNumberMap = if (kidsMode || hotMode) {
            // The first channel in the sorted list gets number 1, the third gets 3, and so on.
            allChannels.mapIndexed { index, channel -> channelKey(channel) to (index + 1) }.toMap()
        } else {
            cache.channelNumbers()
        }
        essentialChannelsCache = if (kidsMode || hotMode) emptyList() else cache.essentialChannels()

        if (!kidsMode && !hotMode) {
            val grouped = cache.channelsByCategory()
            categoryChannels.clear()
            // Only gated categories get entries. Hidden categories are left out, and a category
            // with no group maps to an empty list.
            gatedSourceCategories.forEach { category ->
                categoryChannels[category.category_id] = grouped[category.category_id] ?: emptyList()
            }
        }
        categoryCounts = MutableList(categories.size) { 0 }

        if (favoritesOnlyMode) {
            val favorites = favoriteChannels()
            if (categoryCounts.isNotEmpty()) categoryCounts[0] = favorites.size
            categoryChannels["virtual_favorites"] = favorites
        } else if (categoryCounts.isNotEmpty()) {
            categoryCounts[0] = allChannels.size
            if (categoryCounts.size > 1) categoryCounts[1] = favoriteChannels().size
            if (categoryCounts.size > 2) categoryCounts[2] = essentialChannelsCache.size
        }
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

        // Cleared before the early return, so both paths leave the loading state finished.
        isLoadingChannels = false
        hasLoadedDirectAllChannels = true
        // Opening a highlighted channel skips category selection and autoplay.
        if (openDirectHighlightChannelIfNeeded()) {
            updateCategoryAdapter()
            restoreChannelFocus()
            return
        }

        selectedCategory = initialCategoryPosition()
        // Falls back to "all" when the initial position is out of range.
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
        // Kids and hot modes show cached data first, then refresh the complete list from the
        // network.
        if (kidsMode || hotMode) refreshCompleteAudienceChannelsFromNetwork()
    }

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
            // Normal mode only applies theme colors. It leaves panel visibility, title text and
            // search hint as they are.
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

        // Runs in every mode, after the mode-specific styling.
        applyCompactMobileLiveLayoutIfNeeded()
    }
}
