package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {

    private var selectedCategory: Int = 0
    private var selectedChannel: Int = 0
    internal var currentCategoryId: String = "all"
    internal lateinit var editChannelSearch: EditText
    internal var currentSearch: String = ""
    internal var directOpenQuery: String = ""
    internal var kidsMode: Boolean = false
    internal var isLoadingChannels: Boolean = false
    internal var favoritesOnlyMode: Boolean = false
    internal var hasLoadedDirectAllChannels: Boolean = false
    internal var hotMode: Boolean = false
    private var isFullscreen: Boolean = false

    private val channelSearchHandler = Handler(Looper.getMainLooper())
    private var channelSearchRunnable: Runnable? = null

    internal lateinit var txtTitle: TextView
    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView

    private var categories: List<Category> = emptyList()
    internal var categoryCounts: MutableList<Int> = mutableListOf()
    internal var categoryChannels: Map<String, List<LiveChannel>> = emptyMap()
    internal var allChannels: List<LiveChannel> = emptyList()
    internal var essentialChannelsCache: List<LiveChannel> = emptyList()
    internal var currentChannels: List<LiveChannel> = emptyList()
    private var channelAdapter: ChannelAdapter? = null
    private var categoryAdapter: CategoryAdapter? = null
    private var channelNumberMap: Map<String, Int> = emptyMap()
    private var categoryNameById: Map<String?, String?> = emptyMap()
    private var categoryNameSignature: String = ""
    private var autoOpenFirstSearch: Boolean = false
    private var currentPlayingChannelKey: String? = null

    internal fun applyCurrentChannelFilter() {
        val searchTerm = currentSearch
        // A non-blank query shorter than 3 characters shows an empty list with a hint, while a
        // blank query falls through to the plain category view.
        if (searchTerm.isNotBlank() && searchTerm.length < 3) {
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
        val searchNormalized = normalizeKidsText(searchTerm)

        val filtered = if (searchTerm.isBlank()) {
            channelsForCategory(currentCategoryId)
        } else {
            // Search ignores the selected category and matches the query against the channel name
            // joined with its category name.
            visibleChannelsForCurrentMode().filter { channel ->
                val channelName = channel.name.orEmpty()
                val categoryName = categoryNameById[channel.category_id].orEmpty()
                normalizeKidsText("$channelName $categoryName").contains(searchNormalized)
            }
        }
        // The kids/hot rule runs after the search too, so search results cannot bring back
        // channels the mode hides.
        val safeFiltered = if (kidsMode || hotMode) {
            filtered.filter { channel ->
                val categoryName = categoryNameById[channel.category_id].orEmpty()
                shouldKeepChannelForMode(channel, categoryName)
            }
        } else {
            filtered
        }

        // The channel that is playing keeps the highlight first, then the previous index if it is
        // still in range, else the first row. -1 means there are no rows.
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
        // This is a one-shot flag and is cleared before playing, so a later refilter does not open
        // a result again.
        if (autoOpenFirstSearch && searchTerm.isNotBlank() && safeFiltered.isNotEmpty()) {
            autoOpenFirstSearch = false
            playChannelAt(0, fullscreenIfSame = true, saveAsLast = true)
            if (!isFullscreen) toggleFullscreen()
        }
    }

    private fun scheduleChannelSearch() {
        // Any pending search is cancelled first, so a slower, older query cannot overwrite a newer
        // result.
        channelSearchRunnable?.let(channelSearchHandler::removeCallbacks)
        if (currentSearch.isBlank()) {
            applyCurrentChannelFilter()
            return
        }
        if (currentSearch.length < 3) {
            selectedChannel = -1
            txtTitle.setText("Digite ao menos 3 caracteres")
            showChannels(emptyList())
            return
        }

        // The list stays empty with a "searching" title until the 150 ms debounce runs the filter.
        selectedChannel = -1
        txtTitle.setText("BUSCANDO...")
        showChannels(emptyList())
        val runnable = Runnable { applyCurrentChannelFilter() }
        channelSearchRunnable = runnable
        channelSearchHandler.postDelayed(runnable, 150L)
    }

    internal fun openDirectHighlightChannelIfNeeded(): Boolean {
        val query = directOpenQuery.takeIf { it.isNotBlank() } ?: return false
        val normalizedQuery = normalizeKidsText(query)
        val names = categories.associate { it.category_id to it.category_name }
        val allMatchesQuery = allChannels.filter { channel ->
            val categoryName = names[channel.category_id].orEmpty()
            normalizeKidsText("${channel.name.orEmpty()} $categoryName").contains(normalizedQuery)
        }
        // Ranking puts names equal to the query first, then names starting with it, then the
        // shortest name.
        val target = allMatchesQuery.sortedWith(
            compareByDescending<LiveChannel> { normalizeKidsText(it.name.orEmpty()) == normalizedQuery }
                .thenByDescending { normalizeKidsText(it.name.orEmpty()).startsWith(normalizedQuery) }
                .thenBy { it.name.orEmpty().length }
        ).firstOrNull() ?: return false

        // The query is cleared before anything else, so the direct open happens only once.
        directOpenQuery = ""
        currentSearch = ""
        editChannelSearch.setText("")
        // If the target's category is not listed, this falls back to category 0 and its id, or
        // "all".
        selectedCategory = categories.indexOfFirst { it.category_id == target.category_id }.takeIf { it >= 0 } ?: 0
        currentCategoryId = categories.getOrNull(selectedCategory)?.category_id ?: "all"
        txtTitle.setText(CategoryDisplayText.repair(categories.getOrNull(selectedCategory)?.category_name ?: "TODOS"))
        // An empty category list falls back to every channel, so the target can still be found and
        // selected.
        val sourceChannels = channelsForCategory(currentCategoryId).ifEmpty { allChannels }
        selectedChannel = sourceChannels.indexOfFirst { channelKey(it) == channelKey(target) }.takeIf { it >= 0 } ?: 0
        showChannels(sourceChannels)
        categoryAdapter?.setSelectedPosition(selectedCategory, listCategories)
        listCategories.setSelection(selectedCategory)
        playChannelAt(selectedChannel, fullscreenIfSame = true, saveAsLast = true)
        if (!isFullscreen) toggleFullscreen()
        return true
    }

    internal fun showChannels(items: List<LiveChannel>) {
        // currentChannels must be set before the adapter update, because selection indices refer
        // to this list.
        currentChannels = items
        val favoriteChannelKeys = favoriteChannelKeys()
        val adapter = channelAdapter
        if (adapter == null) {
            channelAdapter = ChannelAdapter(
                activity = this,
                channels = currentChannels,
                channelNumbers = channelNumberMap,
                favoriteChannelKeys = favoriteChannelKeys,
                onFavoriteToggle = ::toggleFavoriteChannel,
                false
            )
            // On first creation, the selection and playing marker are set before the adapter is
            // attached to the list.
            channelAdapter?.setSelectedPosition(selectedChannel, listChannels)
            channelAdapter?.setActiveChannelKey(currentPlayingChannelKey, listChannels)
            listChannels.adapter = channelAdapter
        } else {
            adapter.replaceChannels(
                newChannels = currentChannels,
                newChannelNumbers = channelNumberMap,
                newFavoriteChannelKeys = favoriteChannelKeys,
                newSelectedPosition = selectedChannel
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
        // While loading, allChannels and the number map are left as they are, so a partial
        // aggregate never replaces them.
        if (!isLoadingChannels) {
            allChannels = aggregatedChannels
            essentialChannelsCache = emptyList()
            refreshNormalVisibleChannels()
            updateChannelNumberMap()
        }
        // In favorites-only mode, slot 0 counts favorites, and the method returns early without
        // refiltering.
        if (favoritesOnlyMode && categoryCounts.isNotEmpty()) {
            categoryCounts[0] = favoriteChannels().size
            updateCategoryAdapter()
            return
        }
        // During loading, counts change only once the direct all-channels load has finished.
        if (categoryCounts.isNotEmpty() && (!isLoadingChannels || hasLoadedDirectAllChannels)) {
            categoryCounts[0] = allChannels.size
            if (categoryCounts.size > 1) categoryCounts[1] = favoriteChannels().size
            if (categoryCounts.size > 2) {
                // -1 marks the essentials count as pending until the scheduled index fills it in.
                categoryCounts[2] = -1
                scheduleEssentialChannelsIndex()
            }
        }
        // Only the "all" view lists allChannels directly, so only that view is refiltered here.
        if (currentCategoryId == "all" && !isLoadingChannels) {
            applyCurrentChannelFilter()
        }
    }
}
