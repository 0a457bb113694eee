/*
 * Keeps parsed live categories and channels in a process-wide map under caller-chosen keys. Each
 * cached entry lazily builds three lookups in one pass over its channel list: channels grouped by
 * category id, a 1-based position per channel key, and the channels the essential filter accepts.
 * Any accessor triggers the build on first use.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LivePreloadStore {
    data class CachedLive(
        val categories: List<Category>,
        val allChannels: List<LiveChannel>
    ) {
        @Transient
        @Volatile
        private var groupedChannels: Map<String, List<LiveChannel>>? = null

        @Transient
        @Volatile
        private var numberedChannels: Map<String, Int>? = null

        @Transient
        @Volatile
        private var essentialChannelsIndex: List<LiveChannel>? = null

        @Synchronized
        fun prepareIndexes() {
            // The early return means repeated or concurrent calls build the indexes only once. The
            // fields are assigned only after all three are complete.
            if (groupedChannels != null && numberedChannels != null && essentialChannelsIndex != null) return
            val grouped = LinkedHashMap<String, MutableList<LiveChannel>>()
            // Capacity is about count × 4/3 with a minimum of 16, so all channels fit under the
            // default load factor. For example, 300 channels gives 400.
            val numbered = HashMap<String, Int>((allChannels.size * 4 / 3).coerceAtLeast(16))
            val essential = ArrayList<LiveChannel>()
            // A null category_id is grouped under the empty string. If two channels share a key,
            // the later position overwrites the earlier one.
            allChannels.forEachIndexed { index, channel ->
                grouped.getOrPut(channel.category_id.orEmpty()) { ArrayList() }.add(channel)
                // Channel numbers are 1-based positions in the full list
                numbered[channelKey(channel)] = index + 1
                if (LiveEssentialFilter.matches(channel.name.orEmpty())) {
                    essential += channel
                }
            }
            groupedChannels = grouped
            numberedChannels = numbered
            essentialChannelsIndex = essential
        }

        fun channelsByCategory(): Map<String, List<LiveChannel>> {
            if (groupedChannels == null) prepareIndexes()
            return groupedChannels.orEmpty()
        }

        fun channelNumbers(): Map<String, Int> {
            if (numberedChannels == null) prepareIndexes()
            return numberedChannels.orEmpty()
        }

        fun essentialChannels(): List<LiveChannel> {
            if (essentialChannelsIndex == null) prepareIndexes()
            return essentialChannelsIndex.orEmpty()
        }

        private fun channelKey(channel: LiveChannel): String {
            // Channels without a stream id are keyed by their trimmed lowercase name, so
            // same-named channels collapse to one number.
            channel.stream_id?.let { return "id:$it" }
            return "name:${channel.name.orEmpty().lowercase(Locale.ROOT).trim()}"
        }
    }

    /**
     * The map lets threads add and read entries without extra locking.
     */
    val cache = ConcurrentHashMap<String, CachedLive>()
}
