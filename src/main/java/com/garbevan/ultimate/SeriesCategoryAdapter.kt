/*
 * Binds category entries to rows of a ListView and tracks two positions: the selected row, which
 * gets the focus highlight only while focusEnabled is true, and the active row, marked with an
 * accent color on its name and stroke. getView fills the content, either a logo with up to four
 * preview posters or a colored name, then hands styling to applyState. Position changes go through
 * refreshState, which restyles visible rows in place when a ListView is given and otherwise calls
 * notifyDataSetChanged.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class SeriesCategoryAdapter(
    private val context: Context,
    private var categories: List<SeriesStreamingActivity.SeriesCategoryUi>,
    private val useLogos: Boolean
) : BaseAdapter() {
    /**
     * -1 means no row; the selected and active positions are independent and may point at
     * different rows.
     */
    private var selectedPosition = -1
    private var activePosition = -1
    private var focusEnabled = true

    /**
     * Clamps both positions to the new last index; an empty list has lastIndex -1, which resets
     * both to none. With selected 8 and a new list of 5 rows, selected becomes 4.
     */
    fun updateData(newCategories: List<SeriesStreamingActivity.SeriesCategoryUi>) {
        categories = newCategories
        if (selectedPosition > categories.lastIndex) selectedPosition = categories.lastIndex
        if (activePosition > categories.lastIndex) activePosition = categories.lastIndex
        notifyDataSetChanged()
    }

    /**
     * Turning focus off removes the selected highlight from every row but keeps selectedPosition,
     * so turning it back on restores it.
     */
    fun setFocusEnabled(enabled: Boolean) {
        if (focusEnabled == enabled) return
        focusEnabled = enabled
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int, listView: ListView? = null) {
        if (selectedPosition == position) return
        selectedPosition = position
        refreshState(listView)
    }

    fun setActivePosition(position: Int, listView: ListView? = null) {
        if (activePosition == position) return
        activePosition = position
        refreshState(listView)
    }

    /**
     * Sets both positions with a single repaint; it returns early only when both already match.
     */
    fun setPositions(selected: Int, active: Int, listView: ListView? = null) {
        if (selectedPosition == selected && activePosition == active) return
        selectedPosition = selected
        activePosition = active
        refreshState(listView)
    }

    override fun getCount(): Int = categories.size

    override fun getItem(position: Int): Any = categories[position]

    /**
     * Ids are plain positions, so a row's id follows its index, not its category.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_series_category, parent, false)
        val item = categories[position]
        val itemName = CategoryDisplayText.repair(item.displayName)
        val logoView = view.findViewById<ImageView>(R.id.imgSeriesCategoryLogo)
        val nameView = view.findViewById<TextView>(R.id.txtSeriesCategoryName)
        val countView = view.findViewById<TextView>(R.id.txtSeriesCategoryCount)
        val previewStrip = view.findViewById<LinearLayout>(R.id.seriesPreviewStrip)
        val previewImages = listOf(
            view.findViewById<ImageView>(R.id.imgSeriesPreview1),
            view.findViewById<ImageView>(R.id.imgSeriesPreview2),
            view.findViewById<ImageView>(R.id.imgSeriesPreview3),
            view.findViewById<ImageView>(R.id.imgSeriesPreview4)
        )
        val previewTitles = listOf(
            view.findViewById<TextView>(R.id.txtSeriesPreview1),
            view.findViewById<TextView>(R.id.txtSeriesPreview2),
            view.findViewById<TextView>(R.id.txtSeriesPreview3),
            view.findViewById<TextView>(R.id.txtSeriesPreview4)
        )
        val previewBadges = listOf(
            view.findViewById<ImageView>(R.id.imgSeriesPreviewBadge1),
            view.findViewById<ImageView>(R.id.imgSeriesPreviewBadge2),
            view.findViewById<ImageView>(R.id.imgSeriesPreviewBadge3),
            view.findViewById<ImageView>(R.id.imgSeriesPreviewBadge4)
        )

        // Logo mode falls back to the default logo when logoRes is null; otherwise the logo is
        // hidden and item.textColor must be a string Color.parseColor accepts, or it throws.
        // applyState sets the name color again afterward.
        if (useLogos) {
            logoView.visibility = View.VISIBLE
            logoView.setImageResource(item.logoRes ?: R.drawable.logo_ultimate_transparent)
            nameView.text = itemName
            nameView.visibility = View.VISIBLE
            nameView.setTextColor(Color.WHITE)
            nameView.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            logoView.visibility = View.GONE
            nameView.visibility = View.VISIBLE
            nameView.text = itemName
            nameView.setTextColor(Color.parseColor(item.textColor))
            nameView.setTypeface(Typeface.DEFAULT_BOLD)
        }

        // Previews show only in logo mode with at least one cover; the four slots read
        // index-aligned entries from previewCovers, previewTitles and previewStreamingLogos, and a
        // missing entry reads as null.
        if (useLogos && item.previewCovers.isNotEmpty()) {
            previewStrip.visibility = View.VISIBLE
            previewImages.forEachIndexed { index, imageView ->
                val cover = item.previewCovers.getOrNull(index)
                val title = item.previewTitles.getOrNull(index).orEmpty()
                val streamingLogo = item.previewStreamingLogos.getOrNull(index)
                // A blank or missing cover makes the image INVISIBLE so it keeps its space, while
                // its title and badge are GONE; with two covers, slots three and four are blanked
                // but still take room.
                if (cover.isNullOrBlank()) {
                    imageView.visibility = View.INVISIBLE
                    imageView.setImageDrawable(null)
                    previewTitles[index].visibility = View.GONE
                    previewBadges[index].visibility = View.GONE
                } else {
                    imageView.visibility = View.VISIBLE
                    previewTitles[index].visibility = if (title.isBlank()) View.GONE else View.VISIBLE
                    previewTitles[index].text = title
                    if (streamingLogo != null) {
                        previewBadges[index].visibility = View.VISIBLE
                        previewBadges[index].setImageResource(streamingLogo)
                    } else {
                        previewBadges[index].visibility = View.GONE
                        previewBadges[index].setImageDrawable(null)
                    }
                    // The tag joins the category id and slot index so each slot has its own key;
                    // covers are requested at 160 by 90.
                    CoverImageLoader.loadPoster(
                        context = context,
                        imageView = imageView,
                        source = CoverImageLoader.urlSource(cover, "series_preview"),
                        stableTag = "${item.id}_preview_$index",
                        width = 160,
                        height = 90
                    )
                }
            }
        } else {
            // Recycled rows can still hold covers and badges from another category, so every slot
            // is cleared when the strip is hidden.
            previewStrip.visibility = View.GONE
            previewImages.forEach {
                it.setImageDrawable(null)
            }
            previewTitles.forEach { it.visibility = View.GONE }
            previewBadges.forEach {
                it.visibility = View.GONE
                it.setImageDrawable(null)
            }
        }

        // A null or negative count shows nothing; 12 shows "12 titulos".
        val countText = item.count?.takeIf { it >= 0 }?.let { "$it titulos" }
        countView.text = countText.orEmpty()

        nameView.isSingleLine = true
        nameView.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameView.marqueeRepeatLimit = -1
        countView.isSingleLine = true
        countView.ellipsize = TextUtils.TruncateAt.MARQUEE
        countView.marqueeRepeatLimit = -1

        // Runs last so selection and active styling override the name color set above.
        applyState(view, position)
        return view
    }

    /**
     * With a ListView, each attached child maps to firstVisiblePosition plus its index, and
     * positions outside the current list are skipped; without one, every row is rebound.
     */
    private fun refreshState(listView: ListView?) {
        if (listView == null) {
            notifyDataSetChanged()
            return
        }
        val first = listView.firstVisiblePosition
        for (index in 0 until listView.childCount) {
            val position = first + index
            if (position !in categories.indices) continue
            applyState(listView.getChildAt(index), position)
        }
    }

    private fun applyState(view: View, position: Int) {
        val item = categories.getOrNull(position) ?: return
        val nameView = view.findViewById<TextView>(R.id.txtSeriesCategoryName)
        val countView = view.findViewById<TextView>(R.id.txtSeriesCategoryCount)
        val selected = focusEnabled && position == selectedPosition
        val active = position == activePosition

        // An active row that is not also selected gets the accent name color; once selected, it
        // returns to white in logo mode or item.textColor otherwise.
        nameView.setTextColor(
            when {
                active && !selected -> Color.parseColor("#FFD84D")
                useLogos -> Color.WHITE
                else -> Color.parseColor(item.textColor)
            }
        )
        nameView.isSelected = selected
        countView.isSelected = selected

        // Selected rows get the theme focus fill with a 3px focus stroke; others use the panel
        // fill with a 1px stroke, accented when active. With selected 2 and active 5, row 2 is
        // focused and row 5 shows the accent stroke and name.
        val card = GradientDrawable().apply {
            val theme = GarbevanTheme.current(context)
            cornerRadius = 18f
            if (selected) {
                setColor(theme.color(theme.focusFill))
                setStroke(3, theme.color(theme.focus))
            } else {
                setColor(theme.color(theme.panel))
                setStroke(1, theme.color(if (active) "#FFD84D" else theme.cardStroke))
            }
        }
        view.background = card
    }
}
