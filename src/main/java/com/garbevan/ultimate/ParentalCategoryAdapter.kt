/*
 * Shows one row per category for a single content type: the repaired name, plus a coloured badge
 * with the rule state stored by ParentalCategoryPolicy. cycleState advances a category's stored
 * state, redraws the list, then reports the change through onStateChanged. Rows are neither
 * focusable nor clickable, so the caller drives the highlight through setFocusedPosition and
 * setListFocused. The state and theme are read again on every bind rather than cached.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.garbevan.ultimate.network.Category

class ParentalCategoryAdapter(
    private val context: Context,
    private val type: ParentalCategoryPolicy.ContentType,
    private var categories: List<Category>,
    private val onStateChanged: (Category, ParentalCategoryPolicy.RuleState) -> Unit
) : BaseAdapter() {
    /**
     * Index of the highlighted row, drawn only while listFocused is true.
     */
    private var focusedPosition = 0
    private var listFocused = false

    fun replace(items: List<Category>) {
        categories = items
        // Clamps into the new range: with position 7 and 3 items the result is 2, and an empty
        // list gives 0 because the upper bound is raised to 0.
        focusedPosition = focusedPosition.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    fun setFocusedPosition(position: Int) {
        // An out-of-range position is ignored and triggers no redraw.
        if (position !in categories.indices) return
        focusedPosition = position
        notifyDataSetChanged()
    }

    fun setListFocused(focused: Boolean) {
        // Skips a redraw when the flag is unchanged.
        if (listFocused == focused) return
        listFocused = focused
        notifyDataSetChanged()
    }

    fun cycleState(position: Int) {
        if (position !in categories.indices) return
        val category = getItem(position)
        // The new state is stored before notifyDataSetChanged, so refreshRow shows it; the
        // callback runs after the redraw is requested.
        val next = ParentalCategoryPolicy.state(context, type, category.category_id).next()
        ParentalCategoryPolicy.setState(context, type, category.category_id, next)
        focusedPosition = position
        notifyDataSetChanged()
        onStateChanged(category, next)
    }

    override fun getCount(): Int = categories.size
    override fun getItem(position: Int): Category = categories[position]
    /**
     * Ids are positions, so they are not stable across replace.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: LinearLayout
        val holder: Holder
        // Only rows built here, a LinearLayout tagged with a Holder, are reused; any other view is
        // rebuilt.
        if (convertView is LinearLayout && convertView.tag is Holder) {
            row = convertView
            holder = row.tag as Holder
        } else {
            row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = false
                isClickable = false
                // Children cannot take focus, so the list and the focus setters control selection.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setPadding(dp(14), dp(5), dp(10), dp(5))
            }
            val name = TextView(context).apply {
                textSize = 16f
                maxLines = 2
            }
            val badge = TextView(context).apply {
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(10), 0, dp(10), 0)
            }
            // The name fills the remaining width and the badge has a fixed 118dp width.
            row.addView(name, LinearLayout.LayoutParams(0, dp(52), 1f))
            row.addView(badge, LinearLayout.LayoutParams(dp(118), dp(38)))
            holder = Holder(name, badge)
            row.tag = holder
        }

        val category = getItem(position)
        holder.name.text = CategoryDisplayText.repair(category.category_name)
        // A row is highlighted only when the list has focus and the position matches
        // focusedPosition.
        refreshRow(row, holder, category, listFocused && position == focusedPosition)
        return row
    }

    private fun refreshRow(row: LinearLayout, holder: Holder, category: Category, focused: Boolean) {
        val theme = GarbevanTheme.current(context)
        val state = ParentalCategoryPolicy.state(context, type, category.category_id)
        // A new drawable is made on each bind; a focused row gets focus colours and a 3dp stroke
        // instead of 1dp.
        row.background = GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(theme.color(if (focused) theme.focusFill else theme.card))
            setStroke(dp(if (focused) 3 else 1), theme.color(if (focused) theme.focus else theme.cardStroke))
        }
        holder.name.setTextColor(theme.color(theme.text))
        holder.name.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        holder.state.text = state.label
        holder.state.setTextColor(Color.WHITE)
        holder.state.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(
                when (state) {
                    ParentalCategoryPolicy.RuleState.ALLOWED -> Color.parseColor("#168A45")
                    ParentalCategoryPolicy.RuleState.BLOCKED -> Color.parseColor("#B46B00")
                    ParentalCategoryPolicy.RuleState.HIDDEN -> Color.parseColor("#A32632")
                }
            )
        }
    }

    /**
     * The result is truncated: at density 1.5, dp(5) gives 7.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private data class Holder(val name: TextView, val state: TextView)
}
