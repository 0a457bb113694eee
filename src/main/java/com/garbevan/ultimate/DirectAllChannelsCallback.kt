/*
 * Handles one request that returns every live channel at once. On success it filters channels by
 * allowed category and by mode, drops duplicates, sorts them and installs them into the activity.
 * It then refreshes derived state and caches, fills the per-category counts and picks what to show
 * first. An empty result or a failure falls back to per-category loading in kids or hot mode, or
 * to loadChannelsForCounts otherwise. In kids or hot mode a successful direct load still starts
 * the per-category load with the current channels, and that load replaces them only if it finds
 * more.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DirectAllChannelsCallback(
    private val liveCategories: List<Category>,
    private val activity: LiveChannelsActivity,
    private val api: XtreamApi,
    private val username: String,
    private val password: String,
    private val allowedCategoryIds: Set<String>,
) : Callback<List<LiveChannel>> {
    override fun onResponse(call: Call<List<LiveChannel>>, response: Response<List<LiveChannel>>) {
        // Channels whose category id is null or not listed get an empty category name in the mode
        // check below.
        val categoryNames = liveCategories.associate { it.category_id to it.category_name }
        val directChannels = response.body().orEmpty()
            .filter { channel ->
                // Hot mode and channels without a category id skip the allowed-category check.
                activity.hotMode || channel.category_id == null || allowedCategoryIds.contains(channel.category_id)
            }
            .filter { activity.shouldKeepChannelForMode(it, categoryNames[it.category_id].orEmpty()) }
            .distinctBy { activity.channelKey(it) }
            .sortedWith(DirectChannelNameComparator(activity))

        if (directChannels.isEmpty()) {
            if (activity.kidsMode || activity.hotMode) {
                // An empty list is passed as the current channels here, so any non-empty merged
                // result will replace it.
                activity.loadCompleteAudienceChannelsByCategory(api, username, password, liveCategories, emptyList())
            } else {
                activity.loadChannelsForCounts(api, username, password, liveCategories)
            }
            return
        }

        // This flag is set only when the direct load produced channels, and onFailure resets it to
        // false.
        activity.hasLoadedDirectAllChannels = true
        activity.allChannels = directChannels
        activity.essentialChannelsCache = emptyList()
        activity.applyKidsChannelFilterIfNeeded()
        activity.applyHotChannelFilterIfNeeded()
        activity.rebuildSpecialCategoriesIfNeeded(liveCategories)
        activity.refreshNormalVisibleChannels()
        activity.loginData?.let {
            if (!activity.kidsMode && !activity.hotMode) {
                activity.saveCurrentLiveCache(it, liveCategories)
            } else {
                activity.saveSpecialLiveCache(it)
            }
        }
        activity.applyFavoritesOnlyIfNeeded()
        activity.updateChannelNumberMap()

        if (!activity.kidsMode && !activity.hotMode) {
            // Null category ids group under the empty string, which matches no listed category, so
            // those channels are left out of every per-category list.
            val grouped = activity.allChannels.groupBy { it.category_id.orEmpty() }
            for ((index, category) in liveCategories.withIndex()) {
                activity.categoryChannels[category.category_id] = grouped[category.category_id].orEmpty()
                // Count slots 0 to 2 hold the total, the favorites count and -1, so category i
                // goes to slot 3 + i; for example, the second category (index 1) fills slot 4.
                // Categories past the end of the array get no count.
                val virtualIndex = 3 + index
                if (virtualIndex >= 0 && virtualIndex < activity.categoryCounts.size) {
                    activity.categoryCounts[virtualIndex] = activity.categoryChannels[category.category_id].orEmpty().size
                }
            }
        }
        if (activity.categoryCounts.isNotEmpty() && !activity.kidsMode && !activity.hotMode && !activity.favoritesOnlyMode) {
            activity.categoryCounts[0] = activity.allChannels.size
            if (activity.categoryCounts.size > 1) activity.categoryCounts[1] = activity.favoriteChannels().size
            if (activity.categoryCounts.size > 2) activity.categoryCounts[2] = -1
        }
        activity.isLoadingChannels = false

        // Only the first matching start action runs. The initial-category, highlight, direct-query
        // and search branches return early and skip the essential-index scheduling and the mode
        // follow-up below, while the favorites-on-start, "all" and default branches fall through
        // to them.
        if (activity.initialCategoryName.isNotBlank()) {
            activity.selectCategory(activity.initialCategoryPosition(), true)
            activity.updateCategoryAdapter()
            return
        } else if (activity.openDirectHighlightChannelIfNeeded()) {
            activity.updateCategoryAdapter()
            return
        } else if (activity.directOpenQuery.isNotBlank()) {
            activity.currentSearch = activity.directOpenQuery
            // The query is cleared after it is copied, so a direct-open search is applied only
            // once.
            activity.directOpenQuery = ""
            activity.editChannelSearch.setText(activity.currentSearch)
            activity.editChannelSearch.setSelection(activity.editChannelSearch.text.length)
            activity.applyCurrentChannelFilter()
            activity.restoreChannelFocus()
            activity.updateCategoryAdapter()
            return
        } else if (activity.openFavoritesOnStart) {
            activity.selectCategory(activity.initialCategoryPosition(), true)
            activity.updateCategoryAdapter()
        } else if (activity.currentSearch.isNotBlank()) {
            activity.applyCurrentChannelFilter()
            activity.restoreChannelFocus()
            activity.updateCategoryAdapter()
            return
        } else if (activity.currentCategoryId == "all") {
            activity.txtTitle.text = "TODOS"
            activity.showChannels(activity.visibleChannelsForCurrentMode())
            if (!activity.favoritesOnlyMode) activity.scheduleAutoPlayPreferredChannel()
            activity.updateCategoryAdapter()
        } else {
            activity.updateCategoryAdapter()
        }
        activity.scheduleEssentialChannelsIndex()
        // In kids or hot mode the fuller per-category load is started, and in favorites-only mode
        // the favorites category is shown. Focus is restored whenever channels are visible.
        if (activity.kidsMode || activity.hotMode || activity.kidsMode || activity.hotMode || activity.favoritesOnlyMode) {
            if (activity.kidsMode || activity.hotMode) activity.loadCompleteAudienceChannelsByCategory(api, username, password, liveCategories, activity.allChannels)
            if (activity.favoritesOnlyMode) activity.showChannels(activity.channelsForCategory("virtual_favorites"))
            if (activity.currentChannels.isNotEmpty()) activity.restoreChannelFocus()
        } else if (!activity.kidsMode && !activity.hotMode && !activity.favoritesOnlyMode && activity.currentChannels.isNotEmpty()) {
            activity.restoreChannelFocus()
        }
    }

    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
        // Clearing the flag records that the direct list was not loaded before the fallback load
        // starts.
        activity.hasLoadedDirectAllChannels = false
        if (activity.kidsMode || activity.hotMode) {
            activity.loadCompleteAudienceChannelsByCategory(api, username, password, liveCategories, activity.allChannels)
        } else {
            activity.loadChannelsForCounts(api, username, password, liveCategories)
        }
    }
}
