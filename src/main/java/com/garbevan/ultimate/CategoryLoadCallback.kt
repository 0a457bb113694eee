/*
 * Merges channels from several per-category requests into one shared map and, once the last
 * request of the batch settles, installs the merged list into the activity. Every callback in a
 * batch shares the same map, pending counter and generation number. onResponse and onFailure both
 * end in finishCategoryLoad, so a failed request still counts down and the batch can finish. A
 * generation that no longer matches the activity's current one marks results as stale, so they are
 * neither merged nor applied.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CategoryLoadCallback(
    private val generation: Int,
    private val activity: LiveChannelsActivity,
    private val category: Category,
    private val mergedChannels: LinkedHashMap<String, LiveChannel>,
    private val pendingLoads: Ref.IntRef,
    private val liveCategories: List<Category>,
) : Callback<List<LiveChannel>> {
    override fun onResponse(call: Call<List<LiveChannel>>, response: Response<List<LiveChannel>>) {
        // Stale responses skip merging but still fall through to finishCategoryLoad so the shared
        // counter keeps counting down.
        if (generation == activity.audienceCategoryLoadGeneration) {
            for (rawChannel in response.body().orEmpty()) {
                // A channel with a blank category id is tagged with the category it was requested
                // for, so it groups under that category later.
                val assignedChannel = if (rawChannel.category_id.isNullOrBlank()) {
                    rawChannel.copy(category_id = category.category_id)
                } else {
                    rawChannel
                }
                if (activity.shouldKeepChannelForMode(assignedChannel, category.category_name)) {
                    // Keyed by channelKey, so a repeat of the same channel overwrites the value
                    // but keeps its first insertion position in the LinkedHashMap.
                    mergedChannels[activity.channelKey(assignedChannel)] = assignedChannel
                }
            }
        }
        finishCategoryLoad(
            pendingLoads = pendingLoads,
            generation = generation,
            activity = activity,
            mergedChannels = mergedChannels,
            liveCategories = liveCategories
        )
    }

    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
        finishCategoryLoad(
            pendingLoads = pendingLoads,
            generation = generation,
            activity = activity,
            mergedChannels = mergedChannels,
            liveCategories = liveCategories
        )
    }
}

internal fun finishCategoryLoad(
    pendingLoads: Ref.IntRef,
    generation: Int,
    activity: LiveChannelsActivity,
    mergedChannels: LinkedHashMap<String, LiveChannel>,
    liveCategories: List<Category>
) {
    with(activity) {
        // Only the call that brings the shared counter down to zero goes on; every earlier
        // completion just returns.
        pendingLoads.element--
        if (pendingLoads.element > 0) return
        if (generation != audienceCategoryLoadGeneration || isFinishing || isDestroyed) return

        val sorted = mergedChannels.values
            .distinctBy { channelKey(it) }
            .sortedWith(CompleteChannelNameComparator(activity))
        // The merged list replaces the current one only if it is strictly larger, for example 120
        // merged against 150 current leaves the current list in place.
        if (sorted.size <= allChannels.size) return

        // The selected id is captured before the rebuild because the categories list may change;
        // if the id is gone, selection falls back to index 0.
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
        loginData?.let { saveSpecialLiveCache(it) }
    }
}
