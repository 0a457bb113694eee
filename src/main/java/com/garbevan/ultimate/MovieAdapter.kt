/*
 * Binds a list of movies to grid cells, each showing a name, a rating line, a favourite marker and
 * a poster, and highlights one selected position. getView takes a poster source from
 * CoverImageLoader unless its URL looks like a placeholder or a logo. In that case it shows a
 * placeholder, or the hot drawable in hotMode, and asks the optional serverPosterProvider for a
 * URL. The movie key is stored in the image view's tag, and every async callback compares it
 * before touching the image. The selection lives in selectedPosition, and refreshVisibleSelection
 * repaints visible children without a full notifyDataSetChanged.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.garbevan.ultimate.network.MovieItem

class MovieAdapter(
    private val context: Context,
    private var movies: List<MovieItem>,
    private val favoriteKeysProvider: () -> Set<String> = { emptySet() },
    private val kidsMode: Boolean = false,
    val hotMode: Boolean = false,
    private val serverPosterProvider: ((MovieItem, (String) -> Unit) -> Unit)? = null
) : BaseAdapter() {

    // -1 means no cell is selected, since no adapter position equals it.
    private var selectedPosition = -1

    fun updateData(items: List<MovieItem>) {
        movies = items
        notifyDataSetChanged()
    }

    // Without a gridView only the stored value changes, and backgrounds catch up when getView next
    // runs for each cell.
    fun setSelectedPosition(position: Int, gridView: GridView? = null) {
        if (selectedPosition == position) return

        selectedPosition = position

        if (gridView != null) {
            refreshVisibleSelection(gridView)
        }
    }

    // Rebinding every cell makes getView run the server poster lookup again for each visible
    // movie.
    fun refreshServerPosters() {
        notifyDataSetChanged()
    }



    override fun getCount(): Int = movies.size

    override fun getItem(position: Int): Any = movies[position]

    override fun getItemId(position: Int): Long {
        // Falls back to the position when stream_id is null.
        return movies[position].stream_id?.toLong() ?: position.toLong()
    }

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_movie, parent, false)

        val imgMoviePoster = view.findViewById<ImageView>(R.id.imgMoviePoster)
        val txtMovieName = view.findViewById<TextView>(R.id.txtMovieName)
        val txtMovieMeta = view.findViewById<TextView>(R.id.txtMovieMeta)
        val txtMovieFavorite = view.findViewById<TextView>(R.id.txtMovieFavorite)

        val item = movies[position]

        txtMovieName.text = item.name ?: "Filme"
        txtMovieName.setSingleLine(true)
        txtMovieName.ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee without limit; it scrolls only while the TextView is selected,
        // which applySelectionBackground sets.
        txtMovieName.marqueeRepeatLimit = -1

        // Blank ratings count as missing, so "Nota" is shown only with a real value.
        val rating = item.rating?.takeIf { it.isNotBlank() }
        txtMovieMeta.text = if (rating != null) "Nota $rating" else "Garbevan Ultimate"
        txtMovieFavorite.visibility = if (movieKey(item) in favoriteKeysProvider()) View.VISIBLE else View.GONE

        val key = movieKey(item)
        // A local source whose URL looks like a placeholder or contains "logo" is dropped, which
        // sends this cell to the server fallback.
        val localPoster = CoverImageLoader.moviePosterSource(item)
            ?.takeUnless { shouldRefreshPosterFromServer(it.url) }

        /* The tag lets async poster loads detect that the view was recycled. */
        imgMoviePoster.tag = key
        if (localPoster == null) {
            imgMoviePoster.setImageResource(if (hotMode) R.drawable.hot else R.drawable.bg_cover_placeholder)
            loadServerPosterFallback(item, imgMoviePoster, key)
        } else {
            CoverImageLoader.loadPoster(
                context,
                imgMoviePoster,
                localPoster,
                key,
                width = posterWidthForDevice(),
                height = posterHeightForDevice()
            ) {
                // The hot drawable is applied only if the view still belongs to this movie, then
                // the server lookup runs.
                if (hotMode && imgMoviePoster.tag == key) {
                    imgMoviePoster.setImageResource(R.drawable.hot)
                }
                loadServerPosterFallback(item, imgMoviePoster, key)
            }
        }

        applySelectionBackground(view, position == selectedPosition)

        return view
    }

    fun refreshVisibleSelection(gridView: GridView) {
        val first = gridView.firstVisiblePosition
        val count = gridView.childCount

        // Child i of the grid maps to adapter position first + i.
        for (i in 0 until count) {
            val child = gridView.getChildAt(i)
            val position = first + i
            applySelectionBackground(child, position == selectedPosition)
        }
    }

    private fun applySelectionBackground(view: View, selected: Boolean) {
        val txtMovieName = view.findViewById<TextView>(R.id.txtMovieName)
        // The safe call covers views that lack the name TextView.
        txtMovieName?.isSelected = selected

        if (selected) {
            val theme = GarbevanTheme.current(context)
            view.background = GradientDrawable().apply {
                cornerRadius = 18f
                // kidsMode uses fixed colours and a stroke of 4 instead of 2; other modes take the
                // fill and stroke from the current theme.
                setColor(theme.color(if (kidsMode) "#273B69" else theme.focusFill))
                setStroke(if (kidsMode) 4 else 2, theme.color(if (kidsMode) "#FFE66D" else theme.focus))
            }
        } else {
            view.background = null
        }
    }

    private fun movieKey(movie: MovieItem): String {
        // Example: stream_id 42 gives "movie_42"; with no id, the name " Matrix " gives
        // "movie_matrix", and no name gives "movie_". Favourite lookups use the same key.
        movie.stream_id?.let { return "movie_$it" }
        return "movie_${(movie.name ?: "").lowercase().trim()}"
    }

    private fun posterWidthForDevice(): Int {
        // API 23 and below get 120x180, newer versions 180x270; both are 2:3.
        return if (Build.VERSION.SDK_INT <= 23) 120 else 180
    }

    private fun posterHeightForDevice(): Int {
        return if (Build.VERSION.SDK_INT <= 23) 180 else 270
    }

    private fun loadServerPosterFallback(movie: MovieItem, imageView: ImageView, stableKey: String) {
        // Without a provider the cell keeps its placeholder.
        val provider = serverPosterProvider ?: return

        provider(movie) { posterUrl ->
            if (posterUrl.isNotBlank() && !shouldRefreshPosterFromServer(posterUrl) && imageView.tag == stableKey) {
                CoverImageLoader.loadPoster(
                    context,
                    imageView,
                    CoverImageLoader.urlSource(posterUrl, "vod_info"),

                    stableKey,

                    width = posterWidthForDevice(),

                    height = posterHeightForDevice()
                ) {
                    if (hotMode && imageView.tag == stableKey) {
                        imageView.setImageResource(R.drawable.hot)
                    }
                }
            }
        }
    }

    private fun shouldRefreshPosterFromServer(url: String): Boolean {
        // The "logo" match ignores case, so ".../Logo.png" also counts.
        return CoverImageLoader.isPlaceholderLike(url) ||
                url.lowercase().contains("logo")


    }
}
