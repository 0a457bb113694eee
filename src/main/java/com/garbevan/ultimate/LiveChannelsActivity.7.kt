package com.garbevan.ultimate

import android.view.KeyEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {
    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView
    private lateinit var playerFrame: FrameLayout
    lateinit var txtTitle: TextView
    lateinit var editChannelSearch: EditText

    private var categories: List<Category> = emptyList()
    var categoryChannels: Map<String, List<LiveChannel>> = emptyMap()
    var currentChannels: List<LiveChannel> = emptyList()

    private var selectedCategory = 0
    private var selectedChannel = 0
    var initialCategoryName = ""
    var kidsMode = false
    var openFavoritesOnStart = false
    var hotMode = false
    var currentCategoryId: String? = null
    private var currentPlayingChannelKey: String? = null
    private var isFullscreen = false
    var currentSearch = ""
    private var searchFromTopArmed = false
    var isLoadingChannels = false

    private var categoryAdapter: CategoryAdapter? = null

    /**
     * BACK and ESCAPE are consumed on both down and up, but onBackPressed runs only on
     * ACTION_DOWN, so one press goes back exactly once.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                onBackPressed()
            }
            return true
        }

        if (isFullscreen && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // Holding UP/DOWN in fullscreen changes one channel per press, not one per key repeat.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                changeFullscreenChannel(if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
            }
            return true
        }

        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelBrowserHasFocus()) {
            focusSelectedCategory()
            return true
        }

        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && listChannels.hasFocus() && !kidsMode && !hotMode) {
            cancelReturnToCurrentChannelFullscreen()
            playerFrame.requestFocus()
            return true
        }

        if (::listChannels.isInitialized && event.action == KeyEvent.ACTION_DOWN) {
            // This does not return, so the list still handles the move while the return to
            // fullscreen is scheduled again.
            if (listChannels.hasFocus() && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                scheduleReturnToCurrentChannelFullscreen()
            }
        }

        // At the top of the categories, the first UP arms the search field and a second UP moves focus there.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP && listCategories.hasFocus()) {
            // This also covers -1, which ListView reports when no item is selected.
            if (listCategories.selectedItemPosition <= 0) {
                // Only a fresh second UP moves into search. A held key (repeatCount > 0) cannot
                // jump out of the category list.
                if (searchFromTopArmed && event.repeatCount <= 0) {
                    searchFromTopArmed = false
                    editChannelSearch.requestFocus()
                    editChannelSearch.setSelection(editChannelSearch.text.length)
                    return true
                }
                searchFromTopArmed = true
                listCategories.setSelection(0)
                categoryAdapter?.setSelectedPosition(0, listCategories)
                return true
            }
        }
        // Any other key disarms the search jump, so the two UP presses must come one right after
        // the other.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && listCategories.hasFocus() && event.keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            searchFromTopArmed = false
        }
        // DOWN on the last category is consumed, so focus stays in the category list.
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && listCategories.hasFocus() && categories.isNotEmpty()) {
            if (listCategories.selectedItemPosition >= categories.lastIndex) {
                listCategories.setSelection(categories.lastIndex)
                categoryAdapter?.setSelectedPosition(categories.lastIndex, listCategories)
                return true
            }
        }
        if (::listCategories.isInitialized && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && listCategories.hasFocus()) {
            val selectedPosition = listCategories.selectedItemPosition
            selectCategory(if (selectedPosition in categories.indices) selectedPosition else selectedCategory, true)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun changeFullscreenChannel(direction: Int) {
        // Does nothing when no channel is playing. The policy may also return null, and then no
        // channel is played.
        val currentKey = currentPlayingChannelKey ?: return
        val currentIndex = currentChannels.indexOfFirst { channelKey(it) == currentKey }
        val target = LiveChannelNavigationPolicy.targetIndex(currentIndex, currentChannels.size, direction) ?: return
        playChannelAt(target, fullscreenIfSame = false, saveAsLast = true)
    }

    fun selectCategory(position: Int, moveFocusToChannels: Boolean = false) {
        if (position !in categories.indices) return
        val category = categories[position]
        // PIN-protected categories stop here. The callback refreshes the channels and runs this
        // same selection again with the same arguments.
        if (ParentalCategoryPolicy.requiresPin(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id)) {
            ParentalCategoryPolicy.requestCategoryAccess(this, ParentalCategoryPolicy.ContentType.LIVE, category.category_id, category.category_name) {
                refreshNormalVisibleChannels()
                selectCategory(position, moveFocusToChannels)
            }
            return
        }
        // The search is cleared before the filter is applied, so the new category opens
        // unfiltered.
        if (currentSearch.isNotBlank() || editChannelSearch.text.length > 0) {
            currentSearch = ""
            editChannelSearch.setText("")
        }
        selectedCategory = position
        currentCategoryId = category.category_id
        txtTitle.text = if (isLoadingChannels) "CARREGANDO CANAIS" else CategoryDisplayText.repair(category.category_name)
        listCategories.setSelection(position)
        categoryAdapter?.setSelectedPosition(position, listCategories)
        // selectedChannel is set before applyCurrentChannelFilter builds the visible list.
        selectedChannel = preferredChannelIndex(channelsForCategory(category.category_id))
        applyCurrentChannelFilter()
        if (moveFocusToChannels && currentChannels.isNotEmpty()) restoreChannelFocus()
    }

    private fun refreshCurrentCategoryChannelsIfStable() {
        if (isLoadingChannels) return
        applyCurrentChannelFilter()
    }

    fun channelsForCategory(categoryId: String): List<LiveChannel> {
        val channels = when (categoryId) {
            "virtual_essentials" -> essentialChannels()
            "virtual_favorites" -> favoriteChannels()
            "all" -> visibleChannelsForCurrentMode()
            else -> categoryChannels[categoryId].orEmpty()
        }
        // In kids or hot mode every channel is checked by its own category. Otherwise the
        // aggregate ids skip the check, and a real category is allowed or hidden as a whole.
        return when {
            kidsMode || hotMode -> channels.filter { ParentalCategoryPolicy.canShowContent(this, ParentalCategoryPolicy.ContentType.LIVE, it.category_id) }
            categoryId == "all" || categoryId == "virtual_favorites" || categoryId == "virtual_essentials" -> channels
            ParentalCategoryPolicy.canShowContent(
                this,
                ParentalCategoryPolicy.ContentType.LIVE,
                categoryId
            ) -> channels
            else -> emptyList()
        }
    }

    fun initialCategoryPosition(): Int {
        if (openFavoritesOnStart) {
            openFavoritesOnStart = false
            // The favorites flag is used only once. If no favorites category exists, -1 becomes 0.
            return categories.indexOfFirst { it.category_id == "virtual_favorites" }.coerceAtLeast(0)
        }
        val wanted = normalizeKidsText(initialCategoryName)
        if (wanted.isBlank()) return 0
        return categories.indexOfFirst { category ->
            val name = normalizeKidsText(category.category_name)
            // The match works both ways on normalized text, so "esportes" also matches a wanted
            // "esportes premium". The name is cleared only on a match, and with no match the
            // result is 0.
            name == wanted || name.contains(wanted) || wanted.contains(name)
        }.takeIf { it >= 0 }?.also { initialCategoryName = "" } ?: 0
    }
}
