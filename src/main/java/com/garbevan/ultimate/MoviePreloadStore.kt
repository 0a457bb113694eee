/*
 * Holds process-wide movie data in a concurrent map of CachedMovies keyed by string, plus a
 * concurrent set of string keys. Each CachedMovies wraps category and movie lists and builds
 * lookup indexes from the movie list on demand. Each index is built at most once per call path,
 * stored in a volatile field and returned on later calls. prepareIndexes builds all of them up
 * front.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.MovieItem
import java.util.concurrent.ConcurrentHashMap

object MoviePreloadStore {

    data class CachedMovies(
        val categories: List<Category>,
        val movies: List<MovieItem>
    ) {
        // Lazily built lookup indexes, excluded from serialization
        @Transient @Volatile private var loadedCategoryIds: Set<String>? = null
        @Transient @Volatile private var posterCategories: Map<Int, String>? = null
        @Transient @Volatile private var moviesByCategoryIndex: Map<String, List<MovieItem>>? = null
        @Transient @Volatile private var moviesByStreamIdIndex: Map<Int, MovieItem>? = null

        @Synchronized
        fun prepareIndexes() {
            // This runs under the instance lock, but the individual getters do not, so a getter
            // called concurrently with it may build the same index again.
            categoryIds()
            posterCategoryByStreamId()
            moviesByCategory()
            moviesByStreamId()
        }

        fun categoryIds(): Set<String> {
            loadedCategoryIds?.let { return it }

            // Null and blank category ids are dropped, so movies without a category add nothing
            // here.
            val indexed = movies
                .asSequence()
                .mapNotNull { it.category_id }
                .filter { it.isNotBlank() }
                .toSet()

            loadedCategoryIds = indexed
            return indexed
        }

        fun posterCategoryByStreamId(): Map<Int, String> {
            posterCategories?.let { return it }

            val indexed = movies
                .asSequence()
                .mapNotNull { movie ->
                    val streamId = movie.stream_id
                    val categoryId = movie.category_id
                    // Only movies with both ids enter. With a duplicate stream id, toMap keeps the
                    // last one: two movies with id 5 in categories "a" then "b" map 5 to "b".
                    if (streamId != null && !categoryId.isNullOrBlank()) {
                        streamId to categoryId
                    } else {
                        null
                    }
                }
                .toMap()

            posterCategories = indexed
            return indexed
        }

        fun moviesByCategory(): Map<String, List<MovieItem>> {
            moviesByCategoryIndex?.let { return it }
            val indexed = movies.groupBy(MovieCategoryIdSelector)
            moviesByCategoryIndex = indexed
            return indexed
        }

        fun moviesByStreamId(): Map<Int, MovieItem> {
            moviesByStreamIdIndex?.let { return it }
            val indexed = movies
                .asSequence()
                .mapNotNull { movie -> movie.stream_id?.let { it to movie } }
                .toMap()
            moviesByStreamIdIndex = indexed
            return indexed
        }
    }

    val cache = ConcurrentHashMap<String, CachedMovies>()
    val loadingKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
}
