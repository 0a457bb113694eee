/*
 * Focus-driven styling for Material buttons, search fields, text input layouts and checkboxes,
 * with colours taken from GarbevanTheme. Each attach method makes the view focusable even in touch
 * mode and clears its stateListAnimator. It styles the view once for its current focus, then
 * installs listeners that restyle it on every focus change. The theme is read again on each
 * restyle, so a theme switch shows the next time focus moves. Installing these listeners replaces
 * any focus or checked-change listener already set on the view.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

object ThemeFocusStyler {
    /**
     * onFocusChanged runs after the button has been restyled, so the callback sees the new look.
     */
    fun attachButton(button: MaterialButton, onFocusChanged: ((Boolean) -> Unit)? = null) {
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        // Removing the state animator stops Material's own press and elevation animation from
        // overriding the scale and elevation set in styleButton.
        button.stateListAnimator = null
        styleButton(button, button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus ->
            styleButton(button, hasFocus)
            onFocusChanged?.invoke(hasFocus)
        }
    }

    fun styleButton(button: MaterialButton, hasFocus: Boolean) {
        val theme = GarbevanTheme.current(button.context)
        button.backgroundTintList = ColorStateList.valueOf(
            theme.color(if (hasFocus) theme.focusFill else theme.card)
        )
        button.strokeColor = ColorStateList.valueOf(
            theme.color(if (hasFocus) theme.focus else theme.cardStroke)
        )
        // dp converts to pixels. At density 2.0, the focused stroke is 8 px and the unfocused one
        // is 4 px.
        button.strokeWidth = dp(button.context, if (hasFocus) 4 else 2)
        button.setTextColor(theme.color(theme.text))
        // The button grows by 3.5% when focused and returns to exactly 1 when it loses focus.
        button.scaleX = if (hasFocus) 1.035f else 1f
        button.scaleY = if (hasFocus) 1.035f else 1f
        button.elevation = dp(button.context, if (hasFocus) 8 else 0).toFloat()
    }

    fun attachSearch(field: EditText) {
        field.isFocusable = true
        field.isFocusableInTouchMode = true
        field.stateListAnimator = null
        styleSearch(field, field.hasFocus())
        field.setOnFocusChangeListener { _, hasFocus ->
            styleSearch(field, hasFocus)
            // The field's selected state is kept equal to its focus state.
            field.isSelected = hasFocus
        }
    }

    fun styleSearch(field: EditText, hasFocus: Boolean) {
        val theme = GarbevanTheme.current(field.context)
        // A new GradientDrawable is built on every call, so the background is never shared between
        // fields.
        field.background = GradientDrawable().apply {
            cornerRadius = dp(field.context, 9).toFloat()
            setColor(theme.color(if (hasFocus) theme.focusFill else theme.card))
            setStroke(
                dp(field.context, if (hasFocus) 4 else 1),
                theme.color(if (hasFocus) theme.focus else theme.cardStroke)
            )
        }
        field.setTextColor(theme.color(theme.text))
        field.setHintTextColor(theme.color(theme.mutedText))
        // Focus scales height more than width (6% against 1.2%), so the field stands out without
        // much horizontal growth.
        field.scaleX = if (hasFocus) 1.012f else 1f
        field.scaleY = if (hasFocus) 1.06f else 1f
    }

    /**
     * Returns the layout's end icon view, or null when the layout has none, so the caller can use
     * it.
     */
    fun attachInput(layout: TextInputLayout, field: EditText): View? {
        field.isFocusable = true
        field.isFocusableInTouchMode = true
        field.stateListAnimator = null
        val endIcon = layout.findViewById<View?>(com.google.android.material.R.id.text_input_end_icon)
        endIcon?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            stateListAnimator = null
        }
        // Both listeners ignore the flag they are given and re-read the focus of the field and the
        // icon. When focus moves from the field to its icon, the box therefore stays highlighted.
        field.setOnFocusChangeListener { _, _ -> refreshInput(layout, field, endIcon) }
        endIcon?.setOnFocusChangeListener { _, _ -> refreshInput(layout, field, endIcon) }
        refreshInput(layout, field, endIcon)
        return endIcon
    }

    private fun refreshInput(layout: TextInputLayout, field: EditText, endIcon: View?) {
        styleInput(layout, field.hasFocus(), endIcon, endIcon?.hasFocus() == true)
    }

    fun attachCheckbox(checkBox: CheckBox) {
        checkBox.isFocusable = true
        checkBox.isFocusableInTouchMode = true
        checkBox.stateListAnimator = null
        refreshCheckbox(checkBox, checkBox.hasFocus())
        checkBox.setOnFocusChangeListener { _, hasFocus -> refreshCheckbox(checkBox, hasFocus) }
        // A checked change restyles with the current focus, so the tick tint updates without
        // changing the focus look.
        checkBox.setOnCheckedChangeListener { _, _ -> refreshCheckbox(checkBox, checkBox.hasFocus()) }
    }

    private fun refreshCheckbox(checkBox: CheckBox, hasFocus: Boolean) {
        val theme = GarbevanTheme.current(checkBox.context)
        checkBox.background = GradientDrawable().apply {
            cornerRadius = dp(checkBox.context, 8).toFloat()
            setColor(theme.color(if (hasFocus) theme.focusFill else theme.card))
            setStroke(
                dp(checkBox.context, if (hasFocus) 4 else 1),
                theme.color(if (hasFocus) theme.focus else theme.cardStroke)
            )
        }
        // The tick colour follows the checked state, not focus.
        checkBox.buttonTintList = ColorStateList.valueOf(
            theme.color(if (checkBox.isChecked) theme.focus else theme.mutedText)
        )
        checkBox.setTextColor(theme.color(theme.text))
        checkBox.scaleX = if (hasFocus) 1.012f else 1f
        checkBox.scaleY = if (hasFocus) 1.06f else 1f
    }

    private fun styleInput(layout: TextInputLayout, hasFocus: Boolean, endIcon: View?, endIconFocused: Boolean) {
        val theme = GarbevanTheme.current(layout.context)
        // The box is highlighted if either part is focused. With the field unfocused and the icon
        // focused, visualFocus is true and the stroke is 4dp.
        val visualFocus = hasFocus || endIconFocused
        layout.boxBackgroundColor = theme.color(if (visualFocus) theme.focusFill else theme.card)
        layout.boxStrokeColor = theme.color(if (visualFocus) theme.focus else theme.cardStroke)
        layout.boxStrokeWidth = dp(layout.context, if (visualFocus) 4 else 1)
        layout.boxStrokeWidthFocused = dp(layout.context, 4)
        // Scaling uses only the field's own focus, so focusing the icon alone does not enlarge the
        // layout.
        layout.scaleX = if (hasFocus) 1.012f else 1f
        layout.scaleY = if (hasFocus) 1.04f else 1f
        endIcon?.apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 8).toFloat()
                setColor(theme.color(if (endIconFocused) theme.focus else theme.card))
                // The icon gets a stroke only while focused. Unfocused, it is a plain
                // card-coloured rounded rectangle.
                if (endIconFocused) {
                    setStroke(dp(context, 3), theme.color(theme.focus))
                }
            }
            scaleX = if (endIconFocused) 1.12f else 1f
            scaleY = if (endIconFocused) 1.12f else 1f
        }
    }

    /**
     * The conversion truncates. For example, 9dp at density 1.5 gives 13.5, which becomes 13 px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
