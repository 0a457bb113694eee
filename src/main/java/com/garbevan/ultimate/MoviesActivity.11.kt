package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.widget.GridView
import com.garbevan.ultimate.network.MovieInfo
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import java.util.ArrayDeque
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Server-side movie poster pipeline: queuing and loading posters per card, falling back to
// external metadata, finishing requests, and resetting or stopping the poster work.
// Members used here but declared elsewhere in the class:
//   private fun cachedMoviePoster(streamId: Int): String?
//   internal fun rememberMoviePoster(streamId: Int, poster: String): String
//   private fun isUsableMoviePoster(url: String): Boolean
//   internal fun normalizeMovieImageUrls(movie: MovieItem, baseUrl: String): MovieItem
//   private fun normalizeMovieInfoImageUrls(info: MovieInfo?, baseUrl: String): MovieInfo?
//   private fun getLoginData(): LoginData?
//   class LoginData
//   private class QueuedPosterRequest
class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private lateinit var listMovies: GridView
    private var movieAdapter: MovieAdapter? = null
    private var movieLogin: LoginData? = null

    private var currentMovies: List<MovieItem> = emptyList()
    private var currentMovieSource: List<MovieItem> = emptyList()
    private var movieVisibleLimit = 20
    internal val posterWarmHandler = Handler(Looper.getMainLooper())
    private val serverPosterCache = mutableMapOf<Int, String>()
    private val serverPosterLoading = mutableSetOf<Int>()
    private val serverPosterFailed = mutableSetOf<Int>()
    private val serverPosterCallbacks = mutableMapOf<Int, MutableList<(String) -> Unit>>()
    private val serverPosterQueue: ArrayDeque<QueuedPosterRequest> = ArrayDeque()
    private val activePosterCalls = mutableSetOf<Call<MovieInfoResponse>>()
    private var activeServerPosterRequests = 0
    private val posterEnrichedCategoryIds = mutableSetOf<String>()
    private val posterEnrichingCategoryIds = mutableSetOf<String>()
    internal var allPosterWarmupGeneration = 0
    private var posterRequestGeneration = 0
    private var posterRequestsClosed = false
    internal var hotMode = false

    private fun extendMovieWindowIfNeeded(position: Int, preserveFocusedPosition: Boolean) {
        // The window grows only while items remain and focus is within 6 of its end; for example
        // 20 shown of 50, focus at 14, gives a limit of 32.
        if (currentMovies.size >= currentMovieSource.size) return
        if (position < currentMovies.size - 6) return

        val focusedPosition = position.coerceAtLeast(0)
        movieVisibleLimit = minOf(currentMovieSource.size, movieVisibleLimit + 12)
        currentMovies = currentMovieSource.take(movieVisibleLimit)
        movieAdapter?.updateData(currentMovies)

        if (preserveFocusedPosition) {
            // Posted so the selection lands after the adapter has rebound the new data.
            listMovies.post {
                listMovies.setSelection(focusedPosition)
                movieAdapter?.setSelectedPosition(focusedPosition, listMovies)
            }
        }
    }

    internal fun loadServerPosterForCard(
        movie: MovieItem,
        onReady: (String) -> Unit
    ) {
        // Once closed or finishing, callers get an empty poster at once so no card waits on work
        // that will never run.
        if (posterRequestsClosed || isFinishing || isDestroyed) {
            onReady("")
            return
        }
        // Requests carry this generation; any response or finish from an older generation is
        // ignored after a reset or stop.
        val generation = posterRequestGeneration
        val streamId = movie.stream_id ?: run { onReady(""); return }

        // The persistent cache wins and is mirrored into the in-memory map for later lookups.
        val cachedPoster = cachedMoviePoster(streamId)
        if (cachedPoster != null) {
            serverPosterCache[streamId] = cachedPoster
            onReady(cachedPoster)
            return
        }

        val cached = serverPosterCache[streamId]
        if (cached != null && isUsableMoviePoster(cached)) {
            onReady(cached)
            return
        }

        // Duplicate requests for an in-flight stream id only attach their callback, so one network
        // call serves every card showing that movie.
        if (serverPosterLoading.contains(streamId)) {
            serverPosterCallbacks.getOrPut(streamId) { mutableListOf() }.add(onReady)
            return
        }

        // The queue holds at most 24 waiting requests; the oldest is dropped and its callbacks get
        // an empty poster rather than never being called.
        if (serverPosterQueue.size >= 24) {
            val dropped = serverPosterQueue.poll()?.movie?.stream_id
            if (dropped != null) {
                serverPosterLoading.remove(dropped)
                serverPosterCallbacks.remove(dropped)?.forEach { callback -> callback("") }
            }
        }

        serverPosterLoading.add(streamId)
        serverPosterCallbacks[streamId] = mutableListOf(onReady)
        serverPosterQueue.add(
            QueuedPosterRequest(movie = movie, generation = generation)
        )
        drainServerPosterQueue()
    }

    private fun drainServerPosterQueue() {
        if (posterRequestsClosed || isFinishing || isDestroyed) return
        // Two parallel requests on constrained TVs, four elsewhere.
        val maxConcurrent = if (DevicePerformanceProfile.isConstrainedTv(this)) 2 else 4
        while (activeServerPosterRequests < maxConcurrent && serverPosterQueue.isNotEmpty()) {
            val request = serverPosterQueue.poll() ?: return
            // Stale requests are discarded without touching the active count, since they were
            // never counted.
            if (request.generation != posterRequestGeneration) continue
            val movie = request.movie
            val streamId = movie.stream_id ?: continue
            val login = movieLogin ?: getLoginData()
            if (login == null) {
                finishServerPosterRequest(streamId, "", request.generation)
                continue
            }

            activeServerPosterRequests++
            loadBestPosterForCard(login, movie, streamId, request.generation)
        }
    }

    private fun loadBestPosterForCard(
        login: LoginData,
        movie: MovieItem,
        streamId: Int,
        generation: Int
    ) {
        loadServerPosterFromVodInfo(login, movie, streamId, generation)
    }

    private fun loadServerPosterFromVodInfo(
        login: LoginData,
        movie: MovieItem,
        streamId: Int,
        generation: Int
    ) {
        val api = RetrofitClient.createFast(login.baseUrl)
        val call = api.getVodInfo(login.username, login.password, streamId)
        activePosterCalls.add(call)
        call.enqueue(object : Callback<MovieInfoResponse> {
            override fun onResponse(call: Call<MovieInfoResponse>, response: Response<MovieInfoResponse>) {
                activePosterCalls.remove(call)
                // Late results after a reset or stop are dropped; the reset already zeroed the
                // active count, so no slot is released here.
                if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
                val body = response.body()
                val fetchedInfo = normalizeMovieInfoImageUrls(body?.info, login.baseUrl)
                val fetchedSource = body?.movie_data?.let { normalizeMovieImageUrls(it, login.baseUrl) } ?: movie
                val panelPoster = MovieImageResolver.poster(fetchedInfo, fetchedSource)
                    .ifBlank { MovieImageResolver.poster(movie) }

                if (isUsableMoviePoster(panelPoster)) {
                    val cacheable = PanelImageCache.urlFor(panelPoster).trim()
                    finishServerPosterRequest(streamId, cacheable, generation)
                } else if (!hotMode) {
                    loadExternalPosterForCard(
                        fetchedSource,
                        streamId,
                        fetchedInfo,
                        generation,
                        onMissing = { finishServerPosterRequest(streamId, "", generation) }
                    )
                } else {
                    finishServerPosterRequest(streamId, "", generation)
                }
            }

            override fun onFailure(call: Call<MovieInfoResponse>, t: Throwable) {
                activePosterCalls.remove(call)
                if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
                finishServerPosterRequest(streamId, "", generation)
            }
        })
    }

    private fun loadExternalPosterForCard(
        movie: MovieItem,
        streamId: Int,
        info: MovieInfo?,
        generation: Int,
        onMissing: (() -> Unit)? = null
    ) {
        fun finishWithMetadata(metadata: ExternalMetadata?) {
            if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
            // The poster is preferred, the backdrop is the fallback, and both missing gives an
            // empty string.
            val poster = metadata?.posterUrl?.takeIf { it.isNotBlank() }
                ?: metadata?.backdropUrl?.takeIf { it.isNotBlank() }
                .orEmpty()
            val cacheablePoster = PanelImageCache.urlFor(poster).trim()
            val usablePoster = cacheablePoster.takeIf { isUsableMoviePoster(it) }.orEmpty()
            if (usablePoster.isNotBlank()) {
                finishServerPosterRequest(streamId, usablePoster, generation)
            } else {
                // The caller's onMissing, when given, decides how an empty result is finished.
                if (onMissing != null) onMissing() else finishServerPosterRequest(streamId, "", generation)
            }
        }

        // The id is taken from the fetched info before the list item, and the dedicated field
        // before the generic one; blanks are skipped.
        val tmdbId = info?.tmdb_id?.takeIf { it.isNotBlank() }
            ?: info?.tmdb?.takeIf { it.isNotBlank() }
            ?: movie.tmdb_id?.takeIf { it.isNotBlank() }
            ?: movie.tmdb?.takeIf { it.isNotBlank() }

        if (!tmdbId.isNullOrBlank()) {
            ExternalMetadataProvider.fetchMovieByTmdbId(this, tmdbId) { byId ->
                val gotAny = byId?.posterUrl?.isNotBlank() == true || byId?.backdropUrl?.isNotBlank() == true
                if (gotAny) {
                    finishWithMetadata(byId)
                } else {
                    // TMDB id lookup returned nothing — try name+year as fallback
                    ExternalMetadataProvider.fetchMovie(
                        this,
                        movie.name,
                        movieYear(movie.name),
                        { metadata -> finishWithMetadata(metadata) }
                    )
                }
            }
            return
        }

        ExternalMetadataProvider.fetchMovie(
            this,
            movie.name,
            movieYear(movie.name),
            { metadata -> finishWithMetadata(metadata) }
        )
    }

    /**
     * Returns the first year from 1900 to 2099, with or without parentheses, or empty: "Heat
     * (1995)" gives "1995", "Heat 1995 HD" gives "1995".
     */
    private fun movieYear(name: String?): String {
        val match = Regex("\\((19|20)\\d{2}\\)|\\b(19|20)\\d{2}\\b")
            .find(name.orEmpty())
            ?.value
            ?.filter { it.isDigit() }
        return match?.take(4).orEmpty()
    }

    internal fun finishServerPosterRequest(streamId: Int, poster: String, generation: Int) {
        if (posterRequestsClosed || generation != posterRequestGeneration || isFinishing || isDestroyed) return
        if (poster.isNotBlank()) {
            serverPosterFailed.remove(streamId)
            cacheMoviePoster(streamId, poster)
        } else {
            // An empty result drops the in-memory entry so a later request tries again.
            serverPosterCache.remove(streamId)
        }
        serverPosterLoading.remove(streamId)
        // The active count never goes below zero.
        activeServerPosterRequests = (activeServerPosterRequests - 1).coerceAtLeast(0)

        // Loading is cleared before callbacks run, so a callback asking again for the same id
        // reads the cache instead of joining a finished list.
        serverPosterCallbacks.remove(streamId)?.forEach { callback -> callback(poster) }
        // The freed slot is filled from the queue right away.
        drainServerPosterQueue()
    }

    private fun cacheMoviePoster(streamId: Int, poster: String) {
        if (poster.isBlank()) return
        rememberMoviePoster(streamId, poster)
    }

    private fun resetPosterQueueForVisibleMovies() {
        // A snapshot is iterated so callbacks removing calls from the set cannot disturb the loop.
        activePosterCalls.toList().forEach { it.cancel() }
        activePosterCalls.clear()
        serverPosterQueue.clear()
        serverPosterCallbacks.clear()
        serverPosterLoading.clear()
        activeServerPosterRequests = 0
    }

    /**
     * A new list reopens requests and bumps the generation, then clears every cache and marker.
     */
    private fun resetPosterStateForMovieList() {
        posterRequestsClosed = false
        posterRequestGeneration++
        resetPosterQueueForVisibleMovies()
        serverPosterCache.clear()
        serverPosterFailed.clear()
        posterEnrichedCategoryIds.clear()
        posterEnrichingCategoryIds.clear()
    }

    private fun stopMoviePosterWork() {
        // Stopping is idempotent; the generation bump makes every in-flight result stale.
        if (posterRequestsClosed) return
        posterRequestsClosed = true
        posterRequestGeneration++
        stopAllCategoryPosterWarmup()
        activePosterCalls.toList().forEach { it.cancel() }
        activePosterCalls.clear()
        resetPosterQueueForVisibleMovies()
    }

    private fun stopAllCategoryPosterWarmup() {
        allPosterWarmupGeneration++
        posterWarmHandler.removeCallbacksAndMessages(null)
    }
}
