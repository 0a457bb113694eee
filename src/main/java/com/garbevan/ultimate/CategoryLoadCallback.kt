package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One callback per category request; all callbacks of one load share mergedChannels and
 * pendingLoads.
 */
internal class CategoryLoadCallback(
    private val generation: Int,
    private val activity: LiveChannelsActivity,
    private val category: Category,
    private val mergedChannels: LinkedHashMap<String, LiveChannel>,
    private val pendingLoads: Ref.IntRef,
    private val liveCategories: List<Category>,
) : Callback<List<LiveChannel>> {
    override fun onResponse(call: Call<List<LiveChannel>>, response: Response<List<LiveChannel>>) {
        // Responses from an older generation are dropped, but finishCategoryLoad still runs for
        // them.
        if (generation == activity.audienceCategoryLoadGeneration) {
            for (rawChannel in response.body().orEmpty()) {
                // A channel with a blank or null category id takes the id of the category it was
                // requested under.
                val assignedChannel = if (rawChannel.category_id.isNullOrBlank()) {
                    rawChannel.copy(category_id = category.category_id)
                } else {
                    rawChannel
                }
                if (activity.shouldKeepChannelForMode(assignedChannel, category.category_name)) {
                    // Keyed by channelKey, so a channel returned by several categories keeps the
                    // last stored copy.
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

    /**
     * A failure goes through finishCategoryLoad just like an empty response.
     */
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
