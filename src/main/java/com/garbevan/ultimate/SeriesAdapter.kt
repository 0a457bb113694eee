/*
 * Binds a list of SeriesItem records to poster cells in a GridView, each with a marquee title, a
 * favorite badge, an optional streaming logo and a poster on a rounded card background. Posters
 * load through CoverImageLoader from the item's own source; when that source is missing,
 * placeholder-like or fails, the optional serverPosterProvider is asked for a URL. The highlighted
 * cell is tracked only by selectedPosition. Its look is painted in getView and, for cells already
 * on screen, by refreshVisibleSelection, so the two must stay in step.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.garbevan.ultimate.network.SeriesItem
import java.util.Locale

/**
 * The lambdas run on every getView: favoriteKeysProvider returns keys in the seriesKey format,
 * streamingLogoProvider returns a drawable resource or null to hide the badge, and
 * serverPosterProvider gets the item plus a callback taking a poster URL.
 */
class SeriesAdapter(
    private val context: Context,
    private var series: List<SeriesItem>,
    private val favoriteKeysProvider: () -> Set<String> = { emptySet() },
    private val streamingLogoProvider: (SeriesItem) -> Int? = { null },
    private val kidsMode: Boolean = false,
    private val serverPosterProvider: ((SeriesItem, (String) -> Unit) -> Unit)? = null
) : BaseAdapter() {
    // Adapter position of the highlighted cell; -1 matches no position, so no cell is highlighted.
    private var selectedPosition = -1

    fun updateData(items: List<SeriesItem>) {
        series = items
        notifyDataSetChanged()
    }

    // Without a gridView only the field changes, and the highlight shows once cells are rebound;
    // with one, visible cells are repainted at once without notifyDataSetChanged.
    fun setSelectedPosition(position: Int, gridView: GridView? = null) {
        if (selectedPosition == position) return
        selectedPosition = position
        gridView?.let {
            refreshVisibleSelection(it)
        }
    }

    override fun getCount(): Int = series.size

    override fun getItem(position: Int): Any = series[position]

    // Uses series_id converted to Long when present; items without one fall back to their list
    // position.
    override fun getItemId(position: Int): Long = series[position].series_id?.toLong() ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_series, parent, false)
        val thumbnail = view.findViewById<ImageView>(R.id.imgSeriesPoster)
        val title = view.findViewById<TextView>(R.id.txtSeriesName)
        val favoriteBadge = view.findViewById<TextView>(R.id.txtSeriesFavorite)
        val streamingBadge = view.findViewById<ImageView>(R.id.imgSeriesStreamingBadge)
        val item = series[position]

        // A null name shows "Serie"; a marquee repeat limit of -1 scrolls without end while the
        // title is selected.
        title.text = item.name ?: "Serie"
        title.isSingleLine = true
        title.ellipsize = TextUtils.TruncateAt.MARQUEE
        title.marqueeRepeatLimit = -1
        favoriteBadge.visibility = if (favoriteKeysProvider().contains(seriesKey(item))) View.VISIBLE else View.GONE

        val streamingLogoRes = streamingLogoProvider(item)
        if (streamingLogoRes != null) {
            streamingBadge.visibility = View.VISIBLE
            streamingBadge.setImageResource(streamingLogoRes)
        } else {
            streamingBadge.visibility = View.GONE
            streamingBadge.setImageDrawable(null)
        }

        // The key is put on the view's tag so the server fallback callback can compare against it;
        // a recycled view gets a new tag, and a late URL for the old series is dropped.
        val stableKey = seriesKey(item)
        // A source whose URL CoverImageLoader treats as a placeholder counts as no source, so the
        // placeholder drawable is shown and the server fallback is tried.
        val posterSource = CoverImageLoader.seriesPosterSource(item)
            ?.takeIf { !CoverImageLoader.isPlaceholderLike(it.url) }

        thumbnail.tag = stableKey
        if (posterSource == null) {
            thumbnail.setImageResource(R.drawable.bg_cover_placeholder)
            loadServerPosterFallback(item, thumbnail, stableKey)
        } else {
            CoverImageLoader.loadPoster(
                context = context,
                imageView = thumbnail,
                source = posterSource,
                stableTag = stableKey,
                onFailure = { loadServerPosterFallback(item, thumbnail, stableKey) }
            )
        }

        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isSelected = position == selectedPosition
        title.isSelected = position == selectedPosition
        val theme = GarbevanTheme.current(context)
        // Unselected cells get the theme card fill with a 1px stroke; the selected cell gets a 4px
        // stroke and fixed colors in kidsMode, otherwise the theme focus fill with a 2px stroke.
        val card = GradientDrawable().apply {
            cornerRadius = 18f
            setColor(
                theme.color(
                    when {
                        position != selectedPosition -> theme.card
                        kidsMode -> "#273B69"
                        else -> theme.focusFill
                    }
                )
            )
            setStroke(
                when {
                    position != selectedPosition -> 1
                    kidsMode -> 4
                    else -> 2
                },
                Color.parseColor(
                    when {
                        position != selectedPosition -> theme.cardStroke
                        kidsMode -> "#FFE66D"
                        else -> theme.focus
                    }
                )
            )
        }
        view.background = card
        return view
    }

    // Restyles only attached children with the same rules as getView; off-screen cells pick up the
    // change when next bound.
    private fun refreshVisibleSelection(gridView: GridView) {
        val firstVisible = gridView.firstVisiblePosition
        val theme = GarbevanTheme.current(context)
        for (index in 0 until gridView.childCount) {
            val child = gridView.getChildAt(index)
            // Child indices count from the first visible adapter position: with
            // firstVisiblePosition 12, child 3 is position 15.
            val position = firstVisible + index
            val selected = position == selectedPosition
            child.isSelected = selected
            child.findViewById<TextView>(R.id.txtSeriesName)?.isSelected = selected
            child.background = GradientDrawable().apply {
                cornerRadius = 18f
                setColor(
                    theme.color(
                        when {
                            !selected -> theme.card
                            kidsMode -> "#273B69"
                            else -> theme.focusFill
                        }
                    )
                )
                setStroke(
                    when {
                        !selected -> 1
                        kidsMode -> 4
                        else -> 2
                    },
                    Color.parseColor(
                        when {
                            !selected -> theme.cardStroke
                            kidsMode -> "#FFE66D"
                            else -> theme.focus
                        }
                    )
                )
            }
        }
    }

    // Series with an id map to "series_<id>", e.g. "series_42"; without one the lowercased,
    // trimmed name is used, so " Lost " becomes "series_lost".
    private fun seriesKey(item: SeriesItem): String {
        return item.series_id?.let { "series_$it" }
            ?: "series_${item.name.orEmpty().lowercase(Locale.ROOT).trim()}"
    }

    // Does nothing without a provider; because the provider may answer later, a blank URL or a
    // view whose tag no longer matches stableKey is ignored.
    private fun loadServerPosterFallback(item: SeriesItem, imageView: ImageView, stableKey: String) {
        val provider = serverPosterProvider ?: return
        provider(item) { posterUrl ->
            // Skip if the view was recycled for another series meanwhile
            if (posterUrl.isNotBlank() && imageView.tag == stableKey) {
                CoverImageLoader.loadPoster(
                    context = context,
                    imageView = imageView,
                    source = CoverImageLoader.urlSource(posterUrl, "series_info"),
                    stableTag = stableKey
                )
            }
        }
    }
}
