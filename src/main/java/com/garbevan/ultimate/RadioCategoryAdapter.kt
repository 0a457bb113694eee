/*
 * Shows radio categories with their counts and highlights one selected row using the current theme
 * palette. getView builds each row's text and a rounded background. setSelectedPosition repaints
 * only the old and new rows that are on screen, leaving other rows untouched.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

class RadioCategoryAdapter(
    private val context: Context,
    private val categories: List<String>,
    private val counts: List<Int>
) : BaseAdapter() {

    private var selectedPosition = 0

    /**
     * With a null parent only the stored index changes, and rows pick it up the next time getView
     * runs.
     */
    fun setSelectedPosition(position: Int, parent: AbsListView? = null) {
        val oldPosition = selectedPosition
        if (oldPosition == position) return
        selectedPosition = position
        updateVisibleSelection(parent, oldPosition)
        updateVisibleSelection(parent, selectedPosition)
    }

    override fun getCount(): Int = categories.size
    override fun getItem(position: Int): Any = categories[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_radio_category, parent, false)
        val theme = GarbevanTheme.current(context)

        val txtCategory = view.findViewById<TextView>(R.id.txtRadioCategory)
        val txtCount = view.findViewById<TextView>(R.id.txtRadioCategoryCount)

        txtCategory.text = categories[position]
        txtCategory.isSelected = position == selectedPosition
        txtCategory.setTextColor(theme.color(theme.text))

        // Counts line up with categories by position. A missing count leaves the label empty.
        txtCount.text = counts.getOrNull(position)?.toString().orEmpty()
        txtCount.setTextColor(theme.color(theme.accent))

        // Selected rows get the focus fill with a 3px focus stroke, others the panel color with a
        // 1px stroke. updateVisibleSelection repeats the same styling.
        view.background = GradientDrawable().apply {
            cornerRadius = 12f
            if (position == selectedPosition) {
                setColor(theme.color(theme.focusFill))
                setStroke(3, theme.color(theme.focus))
            } else {
                setColor(theme.color(theme.panel))
                setStroke(1, theme.color(theme.cardStroke))
            }
        }
        return view
    }

    private fun updateVisibleSelection(parent: AbsListView?, position: Int) {
        if (parent == null || position < 0) return
        // Converts the adapter position to a child index. For example, position 12 with first
        // visible 10 is child 2. Off-screen positions are left for getView.
        val visibleIndex = position - parent.firstVisiblePosition
        if (visibleIndex < 0 || visibleIndex >= parent.childCount) return
        val view = parent.getChildAt(visibleIndex)
        val theme = GarbevanTheme.current(context)
        view.findViewById<TextView>(R.id.txtRadioCategory).isSelected = position == selectedPosition
        view.background = GradientDrawable().apply {
            cornerRadius = 12f
            if (position == selectedPosition) {
                setColor(theme.color(theme.focusFill))
                setStroke(3, theme.color(theme.focus))
            } else {
                setColor(theme.color(theme.panel))
                setStroke(1, theme.color(theme.cardStroke))
            }
        }
    }
}
