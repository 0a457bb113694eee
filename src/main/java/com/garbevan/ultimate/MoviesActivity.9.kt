package com.garbevan.ultimate

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garbevan.ultimate.network.MovieInfoResponse
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {
    private lateinit var btnFavoriteMovie: Button

    private lateinit var listMovies: GridView

    private lateinit var movieDetailOverlay: View
    private lateinit var imgDetailBackdrop: ImageView
    private lateinit var imgDetailPoster: ImageView
    private lateinit var txtDetailPath: TextView
    private lateinit var txtDetailMeta: TextView
    private lateinit var txtDetailSynopsis: TextView
    private lateinit var relatedMoviesContainer: LinearLayout

    private var currentMovies: List<MovieItem> = emptyList()

    private var detailMovie: MovieItem? = null
    private val infoCache = mutableMapOf<Int, MovieInfoResponse>()
    private var initialSearchYear: String = ""

    /**
     * Results are cached per stream_id. A movie with no stream_id returns without ever calling
     * onReady.
     */
    private fun loadMovieInfo(movie: MovieItem, onReady: (MovieInfoResponse) -> Unit) {
        val streamId = movie.stream_id ?: return
        infoCache[streamId]?.let { onReady(it); return }
        val loginData = getLoginData() ?: return

        val api = RetrofitClient.create(loginData.baseUrl)
        api.getVodInfo(loginData.username, loginData.password, streamId)
            .enqueue(object : Callback<MovieInfoResponse> {
                override fun onResponse(
                    call: Call<MovieInfoResponse>,
                    response: Response<MovieInfoResponse>
                ) {
                    // A null body is neither cached nor reported, so the detail view keeps
                    // whatever it already shows.
                    val info = response.body() ?: return
                    // The response is cached before the check below, so a later reopen of this
                    // movie needs no request even if the user has moved on.
                    infoCache[streamId] = info
                    // Only calls onReady if this movie is still the one open, so late replies for
                    // a closed or changed detail are dropped.
                    if (detailMovie?.stream_id == streamId) onReady(info)
                }
                override fun onFailure(call: Call<MovieInfoResponse>, t: Throwable) {
                    if (detailMovie?.stream_id == streamId) {
                        txtDetailSynopsis.text = "Sinopse indisponivel"
                        val hasImage = MovieImageResolver.poster(movie).isNotBlank()
                        val hasRating = !movie.rating.isNullOrBlank()
                        // No release date is known on failure, so external enrichment always runs
                        // here.
                        enrichMovieFromExternalIfNeeded(movie, hasImage, false, hasRating)
                    }
                }
            })
    }

    private fun applyMovieInfo(movie: MovieItem, response: MovieInfoResponse) {
        val info = response.info
        // A blank rating from the info response falls back to the list item's rating.
        val rating = info?.rating?.takeIf { it.isNotBlank() } ?: movie.rating?.takeIf { it.isNotBlank() }
        val releaseDate = info?.releasedate?.takeIf { it.isNotBlank() }
        val genre = info?.genre?.takeIf { it.isNotBlank() }
        val metaParts = listOfNotNull(
            rating?.let { "Nota: $it" },
            releaseDate?.let { "Lancamento: $it" },
            genre
        )
        val synopsis = info?.plot?.takeIf { it.isNotBlank() } ?: "Sinopse indisponivel"

        txtDetailPath.text = "Filme > ${categoryNameForMovie(movie)}"
        // Example: "Nota: 7.5  |  Lancamento: 2020-01-01  |  Drama". If all three parts are
        // missing, the placeholder is shown instead.
        txtDetailMeta.text = metaParts.joinToString("  |  ").ifBlank { "Informacoes indisponiveis" }
        txtDetailSynopsis.text = synopsis
        loadDetailImage(MovieImageResolver.poster(info, movie), movie)
        val hasImage = MovieImageResolver.poster(info, movie).isNotBlank()
        val hasReleaseDate = !releaseDate.isNullOrBlank()
        val hasRating = !rating.isNullOrBlank()
        enrichMovieFromExternalIfNeeded(movie, hasImage, hasReleaseDate, hasRating)
    }

    private fun enrichMovieFromExternalIfNeeded(
        movie: MovieItem,
        hasImage: Boolean,
        hasReleaseDate: Boolean,
        hasRating: Boolean
    ) {
        // The external lookup runs only when at least one of image, release date or rating is
        // missing.
        if (hasImage && hasReleaseDate && hasRating) return
        ExternalMetadataProvider.fetchMovie(
            this,
            movie.name,
            initialSearchYear.ifBlank { null }
        ) { ext ->
            if (detailMovie?.stream_id != movie.stream_id || ext == null) return@fetchMovie
            val extraMeta = mutableListOf<String>()
            if (!hasRating && !ext.rating.isNullOrBlank()) extraMeta.add("Nota: ${ext.rating}")
            if (!hasReleaseDate && !ext.releaseDate.isNullOrBlank()) extraMeta.add("Lancamento: ${ext.releaseDate}")
            // Meta is replaced only while it still shows one of the "indispon…" placeholders, so a
            // partial meta line from the info response is never overwritten.
            if (extraMeta.isNotEmpty() && txtDetailMeta.text.toString().contains("indispon", true)) {
                txtDetailMeta.text = extraMeta.joinToString("  |  ")
            }
            // The backdrop is preferred and the poster is used only when the backdrop is blank.
            val image = ext.backdropUrl.ifBlank { ext.posterUrl }
            // No fallback movie is passed here, so a failed external image gets no candidate
            // retry.
            if (!hasImage && !image.isNullOrBlank()) loadDetailImage(image)
        }
    }

    private fun hideMovieDetails() {
        movieDetailOverlay.visibility = View.GONE
        // Clearing detailMovie makes every pending info, external and image callback treat itself
        // as stale.
        detailMovie = null
        listMovies.requestFocus()
    }

    /**
     * The same URL feeds both views, only the requested size differs.
     */
    private fun loadDetailImage(imageUrl: String, fallbackMovie: MovieItem? = null) {
        val detailKey = fallbackMovie?.stream_id
        val url = PanelImageCache.urlFor(imageUrl)
        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .override(240, 360)
            .dontAnimate()
            .listener(detailImageFallbackListener(fallbackMovie, detailKey, imgDetailPoster))
            .into(imgDetailPoster)
        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .override(640, 360)
            .dontAnimate()
            .listener(detailImageFallbackListener(fallbackMovie, detailKey, imgDetailBackdrop))
            .into(imgDetailBackdrop)
    }

    private fun detailImageFallbackListener(
        fallbackMovie: MovieItem?,
        detailKey: Int?,
        targetView: ImageView
    ): RequestListener<Drawable> = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: com.bumptech.glide.load.DataSource,
            isFirstResource: Boolean
        ): Boolean = false

        override fun onLoadFailed(
            e: com.bumptech.glide.load.engine.GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Without a fallback movie, returning false lets Glide show the error drawable.
            val movie = fallbackMovie ?: return false
            // A stale load is consumed so it does not touch the view of a different or closed
            // detail.
            if (detailMovie?.stream_id != detailKey) return true
            val current = model?.toString().orEmpty()
            val candidates = listOf(
                MovieImageResolver.poster(movie),
                MovieImageResolver.backdrop(movie),
                MovieImageResolver.poster(null, movie),
                MovieImageResolver.backdrop(null, movie)
            ).filter { it.isNotBlank() }.distinct()
            // Takes the first non-blank, distinct resolver candidate that differs from the model
            // that just failed.
            val next = candidates.firstOrNull { it != current }
            if (next == null) return true
            Glide.with(targetView.context)
                .load(PanelImageCache.urlFor(next))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .override(240, 360)
                .dontAnimate()
                .listener(detailImageFallbackListener(fallbackMovie, detailKey, targetView))
                .into(targetView)
            return true
        }
    }

    private fun buildRelatedMovies(movie: MovieItem) {
        relatedMoviesContainer.removeAllViews()
        // At most 8 related entries, taken in list order, with the open movie excluded.
        val related = currentMovies
            .filter { it.stream_id != movie.stream_id }
            .take(8)

        if (related.isEmpty()) {
            relatedMoviesContainer.addView(relatedMovieView("Sem relacionados"))
            return
        }

        related.forEachIndexed { index, item ->
            val card = relatedMovieView(item.name ?: "Filme").apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setOnClickListener { showMovieDetails(item) }
                setOnFocusChangeListener { view, hasFocus ->
                    styleRelatedMovieView(view as TextView, hasFocus)
                }
                setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when {
                        // Consuming LEFT on the first card keeps focus from leaving the row.
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0 -> true
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                            btnFavoriteMovie.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
            }
            relatedMoviesContainer.addView(card)
        }
    }

    private fun relatedMovieView(title: String): TextView = TextView(this).apply {
        text = title
        val palette = GarbevanTheme.current(this@MoviesActivity)
        setTextColor(palette.color(palette.text))
        textSize = 13f
        maxLines = 2
        background = relatedMovieBackground(false)
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
        layoutParams = LinearLayout.LayoutParams(dpToPx(150), dpToPx(70)).apply {
            marginEnd = dpToPx(10)
        }
    }

    private fun styleRelatedMovieView(view: TextView, hasFocus: Boolean) {
        val palette = GarbevanTheme.current(this)
        view.background = relatedMovieBackground(hasFocus)
        // White text on focus only for dark palettes. Light palettes keep the normal text color.
        view.setTextColor(palette.color(if (hasFocus && !palette.isLight()) "#FFFFFF" else palette.text))
        view.scaleX = if (hasFocus) 1.035f else 1f
        view.scaleY = if (hasFocus) 1.035f else 1f
    }

    private fun relatedMovieBackground(hasFocus: Boolean): GradientDrawable {
        val palette = GarbevanTheme.current(this)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(palette.color(if (hasFocus) palette.focusFill else palette.card))
            setStroke(dpToPx(if (hasFocus) 3 else 1), palette.color(if (hasFocus) palette.focus else palette.cardStroke))
        }
    }
}
