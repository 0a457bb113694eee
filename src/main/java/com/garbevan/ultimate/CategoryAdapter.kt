/*
 * Feeds a list view with category rows that show a repaired display name and an item count, and
 * tracks two separate highlights: a selected position and an active position. Both are plain ints,
 * with -1 meaning none. The two setters repaint only the previous and new rows that are on screen,
 * while updateData swaps both lists and lets the list rebuild every row. getView and the partial
 * repaint both finish in applySelectionBackground, so a row looks the same however it was drawn.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

class CategoryAdapter(

    private val context: Context,

    private var categories: List<String>,

    private var counts: List<Int>

) : BaseAdapter() {

    /**
     * -1 means no row; updateVisibleSelection ignores negative positions, so the starting state
     * paints nothing.
     */
    private var selectedPosition: Int = -1
    private var activePosition: Int = -1

    /**
     * The old row is repainted before the new one, so moving from 3 to 5 clears row 3 and then
     * highlights row 5. With a null parent, only the stored value changes, and rows pick it up at
     * their next getView.
     */
    fun setSelectedPosition(position: Int, parent: AbsListView? = null) {
        if (selectedPosition == position) return
        val previous = selectedPosition
        selectedPosition = position
        updateVisibleSelection(parent, previous)
        updateVisibleSelection(parent, selectedPosition)
    }

    /**
     * counts may be shorter than categories; getView shows "..." for any position without a count.
     */
    fun updateData(newCategories: List<String>, newCounts: List<Int>) {
        categories = newCategories
        counts = newCounts
        notifyDataSetChanged()
    }

    /**
     * This is independent of the selection, so one row can be both; the selected styling then wins
     * for both text and stroke.
     */
    fun setActivePosition(position: Int, parent: AbsListView? = null) {
        if (activePosition == position) return
        val previous = activePosition
        activePosition = position
        updateVisibleSelection(parent, previous)
        updateVisibleSelection(parent, activePosition)
    }

    override fun getCount(): Int {

        return categories.size
    }

    override fun getItem(position: Int): Any {

        return categories[position]
    }

    /**
     * Ids are positions, so they do not stay stable across updateData.
     */
    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {

        // Recycled rows keep their previous text, colors and background, so every property below
        // is set again on each call.
        val view =
            convertView ?: LayoutInflater.from(context)
                .inflate(
                    R.layout.item_category,
                    parent,
                    false
                )

        val txtName =
            view.findViewById<TextView>(R.id.txtCategoryName)

        val txtCount =
            view.findViewById<TextView>(R.id.txtCategoryCount)

        val palette = GarbevanTheme.current(context)
        txtName.text = CategoryDisplayText.repair(categories[position])
        txtName.isSingleLine = true
        // The marquee only scrolls while the TextView is selected, which applySelectionBackground
        // turns on for the selected row alone.
        txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
        txtName.marqueeRepeatLimit = -1
        txtName.setTextColor(palette.color(palette.text))

        // A missing or negative count means it is still loading
        val count = counts.getOrNull(position) ?: -1
        txtCount.text = if (count < 0) "..." else count.toString()
        txtCount.visibility = View.VISIBLE
        txtCount.setTextColor(palette.color(palette.text))
        txtCount.isSingleLine = true
        txtCount.maxLines = 1
        txtCount.textSize = 12f
        applySelectionBackground(view, position == selectedPosition, position == activePosition)

        return view
    }

    private fun updateVisibleSelection(parent: AbsListView?, position: Int) {
        if (parent == null || position < 0) return
        val first = parent.firstVisiblePosition
        // Converts an adapter position to a child index: with first visible 10, position 12 is
        // child 2. Off-screen rows are skipped because getView styles them when they scroll in.
        val index = position - first
        if (index >= 0 && index < parent.childCount) {
            val row = parent.getChildAt(index)
            applySelectionBackground(row, position == selectedPosition, position == activePosition)
        }
    }

    private fun applySelectionBackground(view: View, selected: Boolean, active: Boolean) {
        val txtName = view.findViewById<TextView>(R.id.txtCategoryName)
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
        val palette = GarbevanTheme.current(context)
        val scale = context.resources.displayMetrics.density
        // Sizes are in dp scaled by density: the radius is 9dp, and the stroke is 2dp when
        // selected and 1dp otherwise, at least 1px. At density 1.5 the stroke is 3px selected and
        // 1px otherwise, because toInt truncates 1.5.
        val radius = 9f * scale
        val shape = GradientDrawable().apply {
            cornerRadius = radius
            setColor(palette.color(if (selected) palette.focusFill else palette.panel))
            setStroke(((if (selected) 2f else 1f) * scale).toInt().coerceAtLeast(1), palette.color(
                when {
                    active && !selected -> "#FFD84D"
                    selected -> palette.focus
                    else -> palette.cardStroke
                }
            ))
        }
        view.background = shape
    }
}
