/*
 * Feeds a list of live channels, drawn either as numbered rows or as cards depending on cardMode,
 * with logos loaded through Glide and a star for favorites. channelNumberKey links each channel to
 * the number map, the favorites set and the active channel. Selection is tracked by position and
 * the active channel by key; the setters repaint only the affected rows on screen. replaceChannels
 * swaps all data, including the selection, and redraws the list. Star taps only go to
 * onFavoriteClick, so new favorites appear after the caller passes a new set through
 * replaceChannels.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garbevan.ultimate.network.LiveChannel
import java.util.Locale

class ChannelAdapter(

    private val context: Context,

    private var channels: List<LiveChannel>,

    private var channelNumbers: Map<String, Int> = emptyMap(),

    private var favoriteKeys: Set<String> = emptySet(),

    private val onFavoriteClick: ((LiveChannel) -> Unit)? = null,

    private val cardMode: Boolean = false

) : BaseAdapter() {

    private var selectedPosition: Int = -1
    /**
     * Stored as a key rather than a position, so getView still matches it after replaceChannels
     * changes the list, which leaves this value as it is.
     */
    private var activeChannelKey: String? = null

    fun setSelectedPosition(position: Int, parent: AbsListView? = null) {
        if (selectedPosition == position) return
        val previous = selectedPosition
        selectedPosition = position
        updateVisibleSelection(parent, previous)
        updateVisibleSelection(parent, selectedPosition)
    }

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Both keys are turned back into positions. A null or blank key is skipped, so clearing the
     * active channel repaints only the row that held it.
     */
    fun setActiveChannelKey(channelKey: String?, parent: AbsListView? = null) {
        if (activeChannelKey == channelKey) return
        val previous = activeChannelKey
        activeChannelKey = channelKey
        updateVisibleActiveState(parent, previous)
        updateVisibleActiveState(parent, activeChannelKey)
    }

    /**
     * The selection is assigned without a partial repaint because notifyDataSetChanged redraws
     * every visible row.
     */
    fun replaceChannels(
        channels: List<LiveChannel>,
        channelNumbers: Map<String, Int>,
        favoriteKeys: Set<String>,
        selectedPosition: Int
    ) {
        this.channels = channels
        this.channelNumbers = channelNumbers
        this.favoriteKeys = favoriteKeys
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    override fun getCount(): Int {

        return channels.size
    }

    override fun getItem(position: Int): Any {

        return channels[position]
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {

        // convertView is reused without checking its layout; cardMode is fixed for the adapter's
        // life, so all recycled views share one layout.
        val layoutId = if (cardMode) R.layout.item_live_card else R.layout.item_channel
        val view =
            convertView ?: LayoutInflater.from(context)
                .inflate(
                    layoutId,
                    parent,
                    false
                )

        val txtName =
            view.findViewById<TextView>(R.id.txtChannelName)

        val imgLogo =
            view.findViewById<ImageView>(R.id.imgLogo)

        val txtFavorite =
            view.findViewById<TextView>(R.id.txtChannelFavorite)

        val channel = channels[position]
        // Without an entry in the map, the number is the 1-based position, so position 0 shows as
        // 1.
        val channelNumber = channelNumbers[channelNumberKey(channel)] ?: (position + 1)
        val safeName = channel.name ?: "Canal"

        // Cards show only the name; rows show the number, two spaces and then the name, for
        // example "7  News".
        txtName.text = if (cardMode) {
            safeName
        } else {
            "$channelNumber  $safeName"
        }
        txtName.isSingleLine = true
        txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
        txtName.marqueeRepeatLimit = -1
        val isFavorite = favoriteKeys.contains(channelNumberKey(channel))
        txtFavorite.text = if (isFavorite) "★" else "☆"
        txtFavorite.setTextColor(Color.parseColor(if (isFavorite) "#FFD84D" else "#A8B8AA"))
        // The listener is set again on each bind, so a recycled star always refers to the channel
        // now shown.
        txtFavorite.setOnClickListener {
            onFavoriteClick?.invoke(channel)
        }

        // Channels whose name reads as 24-hour use a bundled logo instead of stream_icon; the
        // placeholder and the error image are both the launcher icon.
        Glide.with(context)
            .load(if (is24HourChannel(channel)) R.drawable.logo_24h else GarbevanImageModel.from(channel.stream_icon))
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .into(imgLogo)
        applySelectionBackground(view, position == selectedPosition, channelNumberKey(channel) == activeChannelKey)

        return view
    }

    private fun updateVisibleSelection(parent: AbsListView?, position: Int) {
        if (parent == null || position < 0) return
        val first = parent.firstVisiblePosition
        val index = position - first
        if (index >= 0 && index < parent.childCount) {
            val row = parent.getChildAt(index)
            // The active state comes from the key of the channel at this position, so it matches
            // what getView would draw.
            applySelectionBackground(row, position == selectedPosition, channelNumberKey(channels[position]) == activeChannelKey)
        }
    }

    private fun updateVisibleActiveState(parent: AbsListView?, key: String?) {
        if (parent == null || key.isNullOrBlank()) return
        // This is a linear scan that stops at the first match, so when keys are duplicated only
        // the first such row is repainted.
        val position = channels.indexOfFirst { channelNumberKey(it) == key }
        if (position < 0) return
        updateVisibleSelection(parent, position)
    }

    private fun applySelectionBackground(view: View, selected: Boolean, active: Boolean) {
        val txtName = view.findViewById<TextView>(R.id.txtChannelName)
        if (txtName != null) {
            txtName.isSelected = selected
            txtName.setTextColor(
                if (active && !selected) {
                    Color.parseColor("#FFD84D")
                } else {
                    GarbevanTheme.current(txtName.context).color(GarbevanTheme.current(txtName.context).text)
                }
            )
        }
        // Plain rows get no background at all; clearing it is needed because a recycled view may
        // still hold an old highlight.
        if (!selected && !active) {
            view.background = null
            return
        }

        val palette = GarbevanTheme.current(context)
        val scale = context.resources.displayMetrics.density
        val radius = 9f * scale
        // At density 2, the stroke is 6px for cards and 4px for rows, and the inset is 6px
        // horizontally and 4px vertically; the minimums keep the stroke at least 2px on low
        // densities.
        val strokeWidth = ((if (cardMode) 3f else 2f) * scale).toInt().coerceAtLeast(2)
        val marginX = (3f * scale).toInt().coerceAtLeast(2)
        val marginY = (2f * scale).toInt().coerceAtLeast(1)
        val shape = GradientDrawable().apply {
            cornerRadius = radius
            setColor(if (selected) palette.color(palette.focusFill) else palette.color(palette.panel))
            // The highlight color is used only for a row that is active but not selected; a
            // selected row always gets the focus stroke.
            setStroke(strokeWidth, if (active && !selected) Color.parseColor("#FFD84D") else palette.color(palette.focus))
        }
        view.background = InsetDrawable(shape, marginX, marginY, marginX, marginY)
    }

    // Key used for channel numbers, favorites and the active channel: stream id, else the normalized name
    private fun channelNumberKey(channel: LiveChannel): String {
        // The "id:" and "name:" prefixes keep ids and names from colliding. Stream id 42 gives
        // "id:42"; no id and the name " Sports One " gives "name:sports one"; a null name gives
        // "name:".
        val streamId = channel.stream_id
        return if (streamId != null) {
            "id:${streamId.toInt()}"
        } else {
            "name:${channel.name.orEmpty().lowercase(Locale.ROOT).trim()}"
        }
    }

    /**
     * Example: "Canal 24 Horas" is lowercased, "horas" becomes "h", and spaces are removed, giving
     * "canal24h", which contains "24h".
     */
    private fun is24HourChannel(channel: LiveChannel): Boolean {
        val normalizedName = channel.name.orEmpty()
            .lowercase(Locale.ROOT)
            .replace("horas", "h")
            .replace("hora", "h")
            .replace(" ", "")
        return normalizedName.contains("24h")
    }
}
