/*
 * Binds a private mutable copy of a station list to list rows, showing the name, a region and
 * state or category line, a playing marker, a favorite star and a logo loaded by Glide with a
 * local fallback. updateData replaces both copies and rebinds everything, and setPlayingId rebinds
 * all rows only when the id actually changes. setSelectedPosition repaints just the old and new
 * visible rows when a parent list is passed, so focus can move without a full rebind.
 * selectedPosition and playingId are read by getView, so rows that scroll in later show the same
 * highlight.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

class RadioStationAdapter(
    private val context: Context,
    stations: List<RadioStation>,
    favoriteIds: Set<String>
) : BaseAdapter() {

    /**
     * Copied so updateData can clear and refill these without touching the caller's collections.
     */
    private val stations = stations.toMutableList()
    private val favoriteIds = favoriteIds.toMutableSet()
    /**
     * -1 means no row is selected; updateVisibleSelection ignores negative positions.
     */
    private var selectedPosition = -1
    private var playingId = ""

    fun updateData(newStations: List<RadioStation>, newFavoriteIds: Set<String>) {
        stations.clear()
        stations.addAll(newStations)
        favoriteIds.clear()
        favoriteIds.addAll(newFavoriteIds)
        // Drops a selection index the new list no longer has, so a later, longer list does not
        // highlight a row nobody picked.
        if (selectedPosition !in stations.indices) selectedPosition = -1
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int, parent: AbsListView? = null) {
        if (selectedPosition == position) return
        val previous = selectedPosition
        selectedPosition = position
        // Repaints the old row as unselected and the new one as selected; with no parent, only the
        // stored position changes and rows catch up at their next getView.
        updateVisibleSelection(parent, previous)
        updateVisibleSelection(parent, selectedPosition)
    }

    fun setPlayingId(id: String) {
        if (playingId == id) return
        playingId = id
        notifyDataSetChanged()
    }

    override fun getCount(): Int = stations.size

    override fun getItem(position: Int): Any = stations[position]

    /**
     * Taken from the id's String hash, so it is the same for a station across updates, but two
     * different ids can collide.
     */
    override fun getItemId(position: Int): Long = stations[position].id.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // Each row is inflated once and its views are cached in the tag, and recycled rows reuse
        // that holder instead of calling findViewById again.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_radio_station, parent, false)
            holder = ViewHolder(
                logo = view.findViewById(R.id.imgRadioLogo),
                name = view.findViewById(R.id.txtRadioName),
                category = view.findViewById(R.id.txtRadioStationCategory),
                playing = view.findViewById(R.id.txtRadioPlaying),
                favorite = view.findViewById(R.id.txtRadioFavorite)
            )
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val station = stations[position]
        val palette = GarbevanTheme.current(context)
        holder.name.text = station.name
        holder.name.isSelected = position == selectedPosition
        holder.name.setTextColor(palette.color(palette.text))
        // Example: region "North", state blank, category "Rock" gives "North • Rock"; region and
        // state both "Texas" collapse to "Texas"; all blank gives empty text.
        holder.category.text = listOf(station.region, station.state.ifBlank { station.category })
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
        holder.category.setTextColor(palette.color(palette.mutedText))
        holder.playing.visibility = if (station.id == playingId) View.VISIBLE else View.GONE
        holder.playing.setTextColor(palette.color(palette.accent))
        holder.favorite.text = if (station.id in favoriteIds) "★" else "☆"
        holder.favorite.alpha = if (station.id in favoriteIds) 1f else 0.68f

        // Stations whose name mentions garbevan fall back to the app logo, and the rest fall back
        // to the generic radio icon.
        val fallbackLogo = if (station.name.contains("garbevan", ignoreCase = true)) {
            R.drawable.logo_ultimate_transparent
        } else {
            R.drawable.ic_home_radio
        }
        Glide.with(context)
            .load(station.logoUrl.ifBlank { null })
            .placeholder(fallbackLogo)
            .error(fallbackLogo)
            .dontAnimate()
            .centerInside()
            .into(holder.logo)

        // The selected and unselected styling here must match applySelectionBackground, or rows
        // repainted in place would look different from rebound ones.
        view.background = GradientDrawable().apply {
            cornerRadius = 14f
            if (position == selectedPosition) {
                setColor(palette.color(palette.focusFill))
                setStroke(4, palette.color(palette.focus))
            } else {
                setColor(palette.color(palette.card))
                setStroke(1, palette.color(palette.cardStroke))
            }
        }

        return view
    }

    private data class ViewHolder(
        val logo: ImageView,
        val name: TextView,
        val category: TextView,
        val playing: TextView,
        val favorite: TextView
    )

    private fun updateVisibleSelection(parent: AbsListView?, position: Int) {
        if (parent == null || position < 0) return
        /**
         * Converts the adapter position to a child index: position 12 with first visible 10 is
         * child 2, and rows that are off screen are left for getView.
         */
        val visiblePosition = position - parent.firstVisiblePosition
        if (visiblePosition !in 0 until parent.childCount) return
        /**
         * Compared against the already updated selectedPosition, so the previous row gets false.
         */
        applySelectionBackground(parent.getChildAt(visiblePosition), position == selectedPosition)
    }

    private fun applySelectionBackground(view: View, selected: Boolean) {
        val palette = GarbevanTheme.current(context)
        view.findViewById<TextView>(R.id.txtRadioName).isSelected = selected
        view.background = GradientDrawable().apply {
            cornerRadius = 14f
            if (selected) {
                setColor(palette.color(palette.focusFill))
                setStroke(4, palette.color(palette.focus))
            } else {
                setColor(palette.color(palette.card))
                setStroke(1, palette.color(palette.cardStroke))
            }
        }
    }
}
