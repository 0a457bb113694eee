/*
 * Picks a cover image URL from the many optional image fields of movie and series entries and
 * loads it into an ImageView with Glide. Each *Source method passes its candidates in priority
 * order to firstValid, which keeps the first non-null one. candidate drops blank, "null", "n/a"
 * and "na" values, and normalizeUrl accepts only absolute URLs, protocol-relative URLs, or
 * root-relative paths when a base is given. Detail variants fall back to the list-entry variant,
 * and backdrop variants fall back to the detail poster chain. loadPoster tags the view with
 * stableTag so that failures arriving after the view was rebound are ignored.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garbevan.ultimate.network.MovieInfo
import com.garbevan.ultimate.network.MovieItem
import com.garbevan.ultimate.network.SeriesInfo
import com.garbevan.ultimate.network.SeriesItem

object CoverImageLoader {

    private const val LOG_TAG = "GarbevanCover"
    /**
     * Glide request timeout, in milliseconds.
     */
    private const val TIMEOUT_MS = 7000
    /**
     * Root-relative poster_path values are appended to this base, while backdrop_path values use
     * the backdrop base below.
     */
    private const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p/w342"

    private const val TMDB_BACKDROP_BASE = "https://image.tmdb.org/t/p/w780"

    /**
     * Picks the first usable image field of a list entry; backdrop_path is
     * only used as the last resort.
     */
    fun moviePosterSource(movie: MovieItem?): CoverImageSource? {
        // A null entry yields null, which makes loadPoster show the fallback drawable.
        movie ?: return null
        return firstValid(
            candidate("stream_icon", movie.stream_icon),
            candidate("cover", movie.cover),
            candidate("movie_image", movie.movie_image),
            candidate("cover_big", movie.cover_big),
            candidate("image", movie.image),
            candidate("poster", movie.poster),
            candidate("poster_url", movie.poster_url),
            candidate("thumbnail", movie.thumbnail),
            candidate("thumb", movie.thumb),
            candidate("cover_image", movie.cover_image),
            candidate("cover_url", movie.cover_url),
            candidate("movie_icon", movie.movie_icon),
            candidate("icon", movie.icon),
            candidate("logo", movie.logo),
            candidate("backdrop_path", movie.backdrop_path, TMDB_BACKDROP_BASE)
        )
    }

    /**
     * Detail poster: tries the info fields first and falls back to the list
     * entry's poster source.
     */
    fun moviePosterSource(info: MovieInfo?, fallback: MovieItem? = null): CoverImageSource? {
        // When info is null, every info candidate is null, so the result comes entirely from the
        // list entry.
        return firstValid(
            candidate("info.movie_image", info?.movie_image),
            candidate("info.cover", info?.cover),
            candidate("info.cover_big", info?.cover_big),
            candidate("poster_path", info?.poster_path, TMDB_IMAGE_BASE),
            candidate("info.image", info?.image),
            candidate("info.poster", info?.poster),
            candidate("info.poster_url", info?.poster_url),
            candidate("info.thumbnail", info?.thumbnail),
            candidate("info.thumb", info?.thumb),
            candidate("info.cover_image", info?.cover_image),
            candidate("info.cover_url", info?.cover_url),
            candidate("info.movie_icon", info?.movie_icon),
            candidate("info.icon", info?.icon),
            candidate("info.logo", info?.logo),
            moviePosterSource(fallback)
        )
    }

    /**
     * A backdrop slot shows the poster chain's image when there is no usable backdrop_path.
     */
    fun movieBackdropSource(info: MovieInfo?, fallback: MovieItem? = null): CoverImageSource? {
        return firstValid(
            candidate("backdrop_path", info?.backdrop_path, TMDB_BACKDROP_BASE),
            moviePosterSource(info, fallback)
        )
    }

    fun seriesPosterSource(series: SeriesItem?): CoverImageSource? {
        series ?: return null
        return firstValid(
            candidate("cover", series.cover),
            candidate("movie_image", series.movie_image),
            candidate("cover_big", series.cover_big),
            candidate("poster_path", series.poster_path, TMDB_IMAGE_BASE),
            candidate("image", series.image),
            candidate("poster", series.poster),
            candidate("poster_url", series.poster_url),
            candidate("thumbnail", series.thumbnail),
            candidate("thumb", series.thumb),
            candidate("cover_image", series.cover_image),
            candidate("cover_url", series.cover_url),
            candidate("series_icon", series.series_icon),
            candidate("icon", series.icon),
            candidate("logo", series.logo),
            candidate("backdrop_path", series.backdrop_path, TMDB_BACKDROP_BASE)
        )
    }

    fun seriesPosterSource(info: SeriesInfo?, fallback: SeriesItem? = null): CoverImageSource? {
        return firstValid(
            candidate("info.cover", info?.cover),
            candidate("info.movie_image", info?.movie_image),
            candidate("info.cover_big", info?.cover_big),
            candidate("poster_path", info?.poster_path, TMDB_IMAGE_BASE),
            candidate("info.image", info?.image),
            candidate("info.poster", info?.poster),
            candidate("info.poster_url", info?.poster_url),
            candidate("info.thumbnail", info?.thumbnail),
            candidate("info.thumb", info?.thumb),
            candidate("info.cover_image", info?.cover_image),
            candidate("info.cover_url", info?.cover_url),
            candidate("info.series_icon", info?.series_icon),
            candidate("info.icon", info?.icon),
            candidate("info.logo", info?.logo),
            seriesPosterSource(fallback)
        )
    }

    fun seriesBackdropSource(info: SeriesInfo?, fallback: SeriesItem? = null): CoverImageSource? {
        return firstValid(
            candidate("backdrop_path", info?.backdrop_path, TMDB_BACKDROP_BASE),
            seriesPosterSource(info, fallback)
        )
    }

    /**
     * No base is passed, so a root-relative value such as "/a.jpg" returns null here.
     */
    fun urlSource(rawUrl: String?, field: String): CoverImageSource? = candidate(field, rawUrl)

    /**
     * Matches case-insensitively by substring, so "…/img/Default.png" counts, as do null and blank
     * values.
     */
    fun isPlaceholderLike(url: String?): Boolean {
        val value = (url ?: "").lowercase()
        return value.isBlank() ||
            value.contains("android") ||
            value.contains("placeholder") ||
            value.contains("no_image") ||
            value.contains("noimage") ||
            value.contains("default") ||
            value.contains("launcher") ||
            value.contains("ultimate") ||
            value.contains("garbevan")
    }

    fun loadPoster(
        context: Context,
        imageView: ImageView,
        source: CoverImageSource?,
        stableTag: String,
        fallbackRes: Int = R.drawable.bg_cover_placeholder,
        width: Int = 180,
        height: Int = 270,
        onFailure: (() -> Unit)? = null
    ) {
        // The tag is set first so the failure listener can later tell whether this view still
        // belongs to this request.
        imageView.tag = stableTag
        if (source == null) {
            Log.d(LOG_TAG, "default tag=$stableTag reason=empty_or_invalid_url")
            // Clearing cancels any earlier request on this view, so a late result cannot replace
            // the fallback.
            Glide.with(context).clear(imageView)
            imageView.setImageResource(fallbackRes)
            onFailure?.invoke()
            return
        }

        Log.d(LOG_TAG, "load tag=$stableTag field=${source.field} url=${short(source.url)} original=${short(source.original)}")

        // Images are decoded at width × height (180 × 270 by default) and prefer RGB_565 at 2
        // bytes per pixel. Hardware bitmaps are disallowed so the result stays in normal memory.
        // Both the source data and the resized result are cached on disk.
        val options = RequestOptions()
            .placeholder(fallbackRes)
            .error(fallbackRes)
            .override(width, height)
            .timeout(TIMEOUT_MS)
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig()
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        try {
            Glide.with(context)
                .load(GarbevanImageModel.from(source.url))
                .apply(options)
                .dontAnimate()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Root-cause messages are joined with ", ". The exception's own message is
                        // used only when the root-cause list is null, and the reason is empty when
                        // e is null.
                        val reason = e?.rootCauses?.joinToString { it.message.orEmpty() } ?: e?.message.orEmpty()
                        Log.w(LOG_TAG, "failed tag=$stableTag field=${source.field} url=${short(source.url)} error=$reason")
                        // Only report the failure if the view still shows this request.
                        val stillBound = imageView.tag == stableTag
                        if (stillBound) onFailure?.invoke()
                        // Returning true stops Glide from setting the error drawable. If the view
                        // was rebound, this returns true so its new content is not overwritten. If
                        // the view is still bound and onFailure exists, it returns true so the
                        // callback owns the view. In every other case it returns false, and Glide
                        // shows fallbackRes.
                        return !stillBound || onFailure != null
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.d(LOG_TAG, "ready tag=$stableTag field=${source.field} cache=$dataSource")
                        // Returning false lets Glide put the drawable into the view.
                        return false
                    }
                })
                .into(imageView)
        } catch (t: Throwable) {
            // Exceptions thrown while building or starting the request get the same fallback as a
            // null source.
            Log.w(LOG_TAG, "crash_guard tag=$stableTag field=${source.field} url=${short(source.url)} error=${t.message.orEmpty()}")
            try { Glide.with(context).clear(imageView) } catch (_: Throwable) {}
            imageView.setImageResource(fallbackRes)
            onFailure?.invoke()
        }
    }

    /**
     * A null entry or a blank url is skipped, and if every entry is skipped the result is null.
     */
    private fun firstValid(vararg sources: CoverImageSource?): CoverImageSource? = sources.firstOrNull { !it?.url.isNullOrBlank() }

    private fun candidate(field: String, rawUrl: String?, tmdbBase: String? = null): CoverImageSource? {
        val original = rawUrl.orEmpty().trim()
        // Values are trimmed and compared case-insensitively, so " NULL " is rejected too.
        if (original.isBlank() || original.equals("null", true) || original.equals("n/a", true) || original.equals("na", true)) return null
        val normalized = normalizeUrl(original, tmdbBase) ?: return null
        return CoverImageSource(normalized, field, original)
    }

    private fun normalizeUrl(raw: String, tmdbBase: String?): String? {
        // JSON-escaped "\/" is unescaped and only spaces are percent-encoded: with a base, "\/p\/a
        // b.jpg" becomes base + "/p/a%20b.jpg".
        val value = raw.replace("\\/", "/").replace(" ", "%20").trim()
        return when {
            // The scheme check ignores case, but the value is kept exactly as written.
            value.startsWith("https://", true) || value.startsWith("http://", true) -> value
            value.startsWith("//") -> "https:$value"
            // Anything else, including a root-relative path without a base or a host with no
            // scheme, is rejected.
            tmdbBase != null && value.startsWith("/") -> "$tmdbBase$value"
            else -> null
        }
    }

    /**
     * Log values are cut to 220 characters plus "...".
     */
    private fun short(value: String): String = if (value.length <= 220) value else value.take(220) + "..."
}
