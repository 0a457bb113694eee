/*
 * Keeps a thread-safe, process-wide map from string keys to preloaded category and series lists.
 * Each entry builds its lookup maps lazily: categoryNames and seriesByCategory call prepareIndexes
 * first, which builds both maps once under the instance lock.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.SeriesItem
import java.util.concurrent.ConcurrentHashMap

object SeriesPreloadStore {

    data class CachedSeries(
        val categories: List<Category>,
        val series: List<SeriesItem>
    ) {
        /**
         * Volatile makes maps built inside the synchronized prepareIndexes visible to later reads
         * on other threads.
         */
        @Transient @Volatile private var categoryNamesIndex: Map<String, String>? = null
        @Transient @Volatile private var seriesByCategoryIndex: Map<String, List<SeriesItem>>? = null

        @Synchronized
        fun prepareIndexes() {
            if (categoryNamesIndex == null) {
                // If category ids repeat, the last category's name wins.
                categoryNamesIndex = categories.associate { it.category_id to it.category_name }
            }
            if (seriesByCategoryIndex == null) {
                seriesByCategoryIndex = series.groupBy(SeriesCategoryIdSelector)
            }
        }

        fun categoryNames(): Map<String, String> {
            prepareIndexes()
            return categoryNamesIndex ?: emptyMap()
        }

        fun seriesByCategory(): Map<String, List<SeriesItem>> {
            prepareIndexes()
            return seriesByCategoryIndex ?: emptyMap()
        }
    }

    val cache = ConcurrentHashMap<String, CachedSeries>()
}
