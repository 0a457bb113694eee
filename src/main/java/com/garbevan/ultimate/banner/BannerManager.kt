/*
 * Runs an auto-rotating banner carousel in one ImageView, filling the optional title, meta and
 * synopsis views from each banner's data. refresh stores the request and asks BannerRepository for
 * a feed, and its callback either keeps the current feed when sameFeed matches or swaps in the new
 * one and shows banner 0 or the default drawable. Every post goes through one main-looper handler,
 * which runs the rotation and a 15-second resync. The counters generation and metadataGeneration
 * let late callbacks from feed loads and metadata lookups see that they are stale and return.
 * pause cancels pending work and resume only clears the flag, so work restarts only on a later
 * refresh; stop ends the manager for good.
 */
package com.garbevan.ultimate.banner

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.garbevan.ultimate.ExternalMetadata
import com.garbevan.ultimate.ExternalMetadataProvider
import com.garbevan.ultimate.HomeContentMetadata
import com.garbevan.ultimate.HomeMetadataMergePolicy

/**
 * Gerencia a rotação automática de banners no ImageView informado.
 *
 * Responsabilidades:
 * - Rotacionar entre os banners recebidos do catálogo remoto (ou manuais).
 * - Buscar sinopse/título/ano em background para exibir texto no banner.
 * - Exibir textView e textContainer abaixo/sobre o banner com título e sinopse.
 * - Re-buscar texto quando o banner muda (rotação).
 * - Tratar falhas de imagem e texto sem quebrar a tela.
 */
class BannerManager(
    private val imageView: ImageView,
    private val defaultDrawable: Int,
    private val textContainer: android.view.View? = null,
    private val titleView: TextView? = null,
    private val metaView: TextView? = null,
    private val synopsisView: TextView? = null,
) {
    private companion object {
        /**
         * While the view is shown and not paused, the feed is reloaded this many milliseconds
         * after each completed load; a hidden view only re-posts the check.
         */
        const val REMOTE_SYNC_INTERVAL_MS = 15_000L
    }

    private val repository = BannerRepository(imageView.context)
    private val contentResolver = BannerContentResolver(imageView.context)
    private val handler = Handler(Looper.getMainLooper())
    private var feed: BannerFeed? = null
    private var index = 0
    private var paused = false
    /**
     * Incremented by every feed request, pause and stop; a repository callback whose captured
     * number no longer matches is dropped.
     */
    private var generation = 0L
    private var active = true
    private var manualJson: String = ""
    private var manualIntervalMs: Long = BannerConfig.DEFAULT_INTERVAL_MS
    private var expectedMode: String = ""
    private var expectedAutomaticSource: String = ""
    /**
     * Identity of the banner whose image is on screen; requestFeed compares it with the current
     * banner to decide between a text refresh and a new image load.
     */
    private var displayedBannerIdentity: List<String>? = null
    /**
     * Identity of the banner whose Glide load is in flight, so a resync does not start a second
     * load of the same banner.
     */
    private var loadingBannerIdentity: List<String>? = null
    /**
     * Only the most recent target may change the view; older targets compare themselves with this
     * field and return.
     */
    private var currentTarget: CustomTarget<Drawable>? = null
    /**
     * Incremented whenever text for an earlier banner must be ignored; each updateText call
     * captures its own value.
     */
    private var metadataGeneration = 0L
    private var metadataStartRunnable: Runnable? = null
    /**
     * Does not re-post itself; the next tick comes from scheduleRotation once the new image loads
     * or fails.
     */
    private val rotateRunnable = object : Runnable {
        override fun run() {
            val source = feed
            if (paused || source == null || source.banners.size < 2) return
            // Wraps around, e.g. with 3 banners index 2 becomes 0.
            index = (index + 1) % source.banners.size
            show(index)
        }
    }
    private val syncRunnable = object : Runnable {
        override fun run() {
            if (paused || !active) return
            if (!imageView.isShown) {
                handler.postDelayed(this, REMOTE_SYNC_INTERVAL_MS)
                return
            }
            requestFeed(resetRotation = false)
        }
    }

    /**
     * The parameters are saved before the paused check, so a later requestFeed, including the
     * periodic sync, uses the latest values.
     */
    fun refresh(
        manualJson: String,
        manualIntervalMs: Long,
        expectedMode: String = "",
        expectedAutomaticSource: String = "",
    ) {
        if (!active) return
        this.manualJson = manualJson
        this.manualIntervalMs = manualIntervalMs
        this.expectedMode = expectedMode
        this.expectedAutomaticSource = expectedAutomaticSource
        if (paused) return
        requestFeed(resetRotation = true)
    }

    private fun requestFeed(resetRotation: Boolean) {
        if (!active || paused) return
        val request = ++generation
        handler.removeCallbacks(syncRunnable)
        // Only an explicit refresh resets the rotation timer; a periodic sync leaves a running
        // rotation alone.
        if (resetRotation) handler.removeCallbacks(rotateRunnable)
        repository.load(manualJson, manualIntervalMs, expectedMode, expectedAutomaticSource) { loaded ->
            if (request != generation || paused || !active) return@load
            // The next sync is posted only after a load returns, so syncs are spaced 15 seconds
            // after each completed load.
            handler.postDelayed(syncRunnable, REMOTE_SYNC_INTERVAL_MS)
            // Unchanged feed: if the current banner is already displayed only its text is
            // refreshed; if it is neither displayed nor loading, for instance after pause cleared
            // it, the image is loaded again.
            if (sameFeed(feed, loaded)) {
                val currentBanner = feed?.banners?.getOrNull(index)
                if (currentBanner != null) {
                    val identity = identityOf(currentBanner)
                    if (displayedBannerIdentity == identity) {
                        updateText(currentBanner)
                        if (resetRotation) scheduleRotation()
                    } else if (loadingBannerIdentity != identity) {
                        show(index)
                    }
                }
                return@load
            }

            // A different feed drops the pending rotation and metadata lookup and restarts from
            // the first banner; a null or empty feed shows the default drawable.
            handler.removeCallbacks(rotateRunnable)
            contentResolver.cancelPending()
            feed = loaded
            index = 0
            if (loaded == null || loaded.banners.isEmpty()) {
                showDefault()
            } else {
                show(0)
            }
        }
    }

    /**
     * Permanent: every public method checks active first, and removeCallbacksAndMessages(null)
     * clears every post on this handler.
     */
    fun stop() {
        active = false
        generation++
        metadataGeneration++
        metadataStartRunnable = null
        handler.removeCallbacksAndMessages(null)
        repository.cancel()
        contentResolver.stop()
        currentTarget?.let { Glide.with(imageView).clear(it) }
        currentTarget = null
        loadingBannerIdentity = null
    }

    /**
     * Clearing the Glide target runs onLoadCleared, which removes the shown image and resets
     * displayedBannerIdentity, so the next refresh loads it again.
     */
    fun pause() {
        if (!active || paused) return
        paused = true
        generation++
        metadataGeneration++
        handler.removeCallbacks(rotateRunnable)
        handler.removeCallbacks(syncRunnable)
        metadataStartRunnable?.let { handler.removeCallbacks(it) }
        metadataStartRunnable = null
        contentResolver.cancelPending()
        repository.cancel()
        currentTarget?.let { Glide.with(imageView).clear(it) }
        currentTarget = null
        loadingBannerIdentity = null
    }

    /**
     * Only clears the flag; nothing is posted until refresh is called.
     */
    fun resume() {
        if (!active) return
        paused = false
    }

    /**
     * Text is refreshed only when the image of the current index has finished loading, so text
     * never runs ahead of the picture.
     */
    fun refreshVisibleMetadata() {
        if (paused) return
        val visibleBanner = feed?.banners?.getOrNull(index) ?: return
        if (displayedBannerIdentity == identityOf(visibleBanner)) {
            updateText(visibleBanner)
        }
    }

    private fun show(position: Int) {
        if (paused) return
        val current = feed?.banners?.getOrNull(position) ?: return
        // A non-blank feed revision keys the image cache, so a new revision reloads images even
        // when their URLs are unchanged; otherwise the URL itself is the key.
        val revisionSignature = feed?.revision?.takeIf { it.isNotBlank() } ?: current.image
        renderBanner(
            banner = current,
            imageSignature = revisionSignature,
            metadataDelayMs = 0L,
        )
    }

    private fun renderBanner(
        banner: BannerItem,
        imageSignature: String,
        metadataDelayMs: Long,
    ) {
        if (!active || paused) return
        handler.removeCallbacks(rotateRunnable)
        contentResolver.cancelPending()
        metadataGeneration++
        loadingBannerIdentity = identityOf(banner)
        // Before layout the view reports 0, so a fixed 1280 by 420 request size is used instead.
        val viewWidth = if (imageView.width > 0) imageView.width else 1280
        val viewHeight = if (imageView.height > 0) imageView.height else 420
        val target = object : CustomTarget<Drawable>(viewWidth, viewHeight) {
            private var shownResource: Drawable? = null
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // Results for a replaced target, or arriving while the view is not visible, are
                // ignored.
                if (!active || paused || this !== currentTarget || imageView.visibility != View.VISIBLE) return
                imageView.animate().cancel()
                imageView.alpha = 1f
                imageView.setImageDrawable(resource)
                shownResource = resource
                displayedBannerIdentity = identityOf(banner)
                loadingBannerIdentity = null
                // Text is updated only here, after the image is set, so title and picture change
                // together.
                updateText(banner, metadataDelayMs)
                scheduleRotation()
            }
            override fun onLoadFailed(errorDrawable: Drawable?) {
                if (!active || paused || this !== currentTarget) return
                Log.w("GarbevanBanner", "Falha ao carregar imagem do banner ${banner.id}")
                currentTarget = null
                loadingBannerIdentity = null
                showDefault()
                // Rotation is still scheduled so the carousel moves past a broken image.
                scheduleRotation()
            }
            // On clear, the drawable this target set is removed from the view if it is still shown,
            // so the next refresh (after resume) shows the banner again.
            override fun onLoadCleared(placeholder: Drawable?) {
                if (shownResource != null && imageView.drawable === shownResource) {
                    imageView.setImageDrawable(placeholder)
                    displayedBannerIdentity = null
                }
                shownResource = null
            }
        }
        // Clearing the previous target first means its onLoadCleared runs before the new target
        // becomes current.
        currentTarget?.let { Glide.with(imageView).clear(it) }
        currentTarget = target
        imageView.visibility = View.VISIBLE
        imageView.isFocusable = false
        imageView.isClickable = false
        imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        Glide.with(imageView)
            .load(banner.image)
            // A assinatura usa a revisão do feed (ou a URL da imagem) para invalidar o cache quando o conteúdo muda.
            .signature(ObjectKey(imageSignature))
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .override(viewWidth, viewHeight)
            .into(target)
    }

    /**
     * Fallback view: fit-centered placeholder image, text area hidden, and any pending metadata
     * lookup invalidated.
     */
    private fun showDefault() {
        metadataGeneration++
        metadataStartRunnable?.let { handler.removeCallbacks(it) }
        metadataStartRunnable = null
        displayedBannerIdentity = null
        loadingBannerIdentity = null
        currentTarget?.let { Glide.with(imageView).clear(it) }
        currentTarget = null
        imageView.animate().cancel()
        imageView.alpha = 1f
        imageView.visibility = View.VISIBLE
        imageView.isFocusable = false
        imageView.isClickable = false
        imageView.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        imageView.setImageResource(defaultDrawable)
        textContainer?.visibility = View.GONE
    }

    /**
     * Uses the feed's own intervalMs and posts nothing for feeds with fewer than two banners.
     */
    private fun scheduleRotation() {
        handler.removeCallbacks(rotateRunnable)
        val source = feed ?: return
        if (!active || paused || source.banners.size < 2) return
        handler.postDelayed(rotateRunnable, source.intervalMs)
    }

    /**
     * Shows the catalog text at once; for movie and series banners it then asks contentResolver
     * for text and afterwards the external provider, merging each result over the previous one
     * while the banner is still current.
     */
    private fun updateText(banner: BannerItem, metadataDelayMs: Long = 0L) {
        if (!active) return
        metadataStartRunnable?.let { handler.removeCallbacks(it) }
        metadataStartRunnable = null
        val request = ++metadataGeneration
        val isTmdbContent = banner.type == "movie" || banner.type == "series"
        // A catalog subtitle is shown right away; otherwise movie and series banners show a
        // loading text until a lookup answers.
        val loadingSynopsis = if (banner.subtitle.isNotBlank()) {
            banner.subtitle
        } else {
            if (isTmdbContent) "Buscando informações..." else ""
        }

        var catalogMetadata = HomeContentMetadata(
            title = banner.title,
            synopsis = loadingSynopsis,
            year = banner.year,
            genre = banner.genre,
            rating = banner.rating,
        )
        var trustedMetadata: HomeContentMetadata? = null
        var trustedFetchRequested = false
        val expectedIdentity = identityOf(banner)

        // A lookup result applies only if no newer updateText ran and the banner at index still
        // has the identity captured here.
        fun isCurrent(): Boolean {
            if (!active || paused || request != metadataGeneration) return false
            val visibleBanner = feed?.banners?.getOrNull(index) ?: return false
            return identityOf(visibleBanner) == expectedIdentity
        }

        fun showMetadata() {
            if (!isCurrent()) return
            applyText(HomeMetadataMergePolicy.merge(catalogMetadata, trustedMetadata), isTmdbContent)
        }

        fun acceptTrustedMetadata(metadata: ExternalMetadata?) {
            if (!isCurrent() || metadata == null) return
            trustedMetadata = HomeContentMetadata(
                title = metadata.title,
                synopsis = metadata.overview,
                year = metadata.releaseDate,
                genre = metadata.genre,
                rating = metadata.rating,
            )
            showMetadata()
        }

        fun fetchTrustedByTitle(title: String, year: String) {
            if (banner.type == "movie") {
                ExternalMetadataProvider.fetchMovie(imageView.context, title, year, ::acceptTrustedMetadata)
            } else {
                ExternalMetadataProvider.fetchSeries(imageView.context, title, year, ::acceptTrustedMetadata)
            }
        }

        fun fetchTrustedResolvedMetadata(resolved: BannerContentResolver.Text) {
            // The flag limits this to one external lookup per updateText call, even if the
            // resolver answers more than once.
            if (trustedFetchRequested || !isCurrent()) return
            trustedFetchRequested = true
            val title = resolved.title.ifBlank { banner.title }
            val year = resolved.year.ifBlank { banner.year }
            // With no resolved id, a banner whose id starts with "tmdb_" in any case uses its
            // contentId; any other banner gets a blank id and a title search.
            val tmdbId = resolved.tmdbId.ifBlank {
                if (banner.id.startsWith("tmdb_", ignoreCase = true)) banner.contentId.orEmpty() else ""
            }

            if (tmdbId.isBlank()) {
                fetchTrustedByTitle(title, year)
                return
            }

            // An id lookup that returns null falls back to a title and year search.
            val onTrustedResult: (ExternalMetadata?) -> Unit = { metadata ->
                if (metadata != null) {
                    acceptTrustedMetadata(metadata)
                } else {
                    if (isCurrent()) fetchTrustedByTitle(title, year)
                }
            }
            if (banner.type == "movie") {
                ExternalMetadataProvider.fetchMovieByTmdbId(imageView.context, tmdbId, onTrustedResult)
            } else {
                ExternalMetadataProvider.fetchSeriesByTmdbId(imageView.context, tmdbId, onTrustedResult)
            }
        }

        fun acceptCachedOrResolvedText(resolved: BannerContentResolver.Text) {
            if (!isCurrent()) return
            catalogMetadata = HomeContentMetadata(
                title = resolved.title,
                synopsis = resolved.synopsis,
                year = resolved.year,
                genre = resolved.genre,
                rating = resolved.rating,
            )
            showMetadata()
            fetchTrustedResolvedMetadata(resolved)
        }

        // Normalized catalog text is shown before any lookup starts.
        applyText(HomeMetadataMergePolicy.normalize(catalogMetadata), isTmdbContent)

        // Other banner types keep the catalog text and start no lookup.
        if (!isTmdbContent) return

        val startRunnable = Runnable {
            if (!isCurrent()) return@Runnable
            contentResolver.resolve(banner) { resolved ->
                acceptCachedOrResolvedText(resolved)
            }
        }
        metadataStartRunnable = startRunnable

        // Negative delays are clamped to zero.
        handler.postDelayed(startRunnable, metadataDelayMs.coerceAtLeast(0L))
    }

    private fun applyText(metadata: HomeContentMetadata, forceVisible: Boolean) {
        val meta = HomeMetadataMergePolicy.metaLine(metadata)

        // The container hides when title and synopsis are both blank, unless forceVisible keeps it
        // shown for movie and series banners.
        textContainer?.visibility = if (!forceVisible && metadata.title.isBlank() && metadata.synopsis.isBlank()) {
            android.view.View.GONE
        } else {
            android.view.View.VISIBLE
        }
        titleView?.text = metadata.title
        titleView?.visibility = if (metadata.title.isBlank()) android.view.View.GONE else android.view.View.VISIBLE

        metaView?.text = meta
        metaView?.visibility = if (meta.isBlank()) android.view.View.GONE else android.view.View.VISIBLE

        synopsisView?.text = metadata.synopsis
        synopsisView?.visibility = if (metadata.synopsis.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * When both feeds have a revision only the revisions are compared; otherwise interval, mode
     * and the banner lists must all be equal.
     */
    private fun sameFeed(current: BannerFeed?, incoming: BannerFeed?): Boolean {
        if (current == null || incoming == null) return false

        if (current.revision.isNotBlank() && incoming.revision.isNotBlank()) {
            return current.revision == incoming.revision
        }

        return current.intervalMs == incoming.intervalMs &&
            current.mode == incoming.mode &&
            current.banners == incoming.banners
    }

    /**
     * Two banners match when all eight listed fields are equal, so a change to any of them counts
     * as a new banner.
     */
    private fun identityOf(banner: BannerItem): List<String> = listOf(
        banner.id,
        banner.type,
        banner.contentId,
        banner.title,
        banner.image,
        banner.year,
        banner.genre,
        banner.rating,
    )
}
