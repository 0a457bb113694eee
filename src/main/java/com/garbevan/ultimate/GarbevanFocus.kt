package com.garbevan.ultimate

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.widget.RadioButton

/**
 * Focus styling of the settings screens' radio buttons, as ThemeFocusStyler does for check boxes:
 * focusable, painted now, repainted on every focus change.
 */
object GarbevanFocus {
    fun applyRadio(radio: RadioButton) {
        radio.isFocusable = true
        radio.isFocusableInTouchMode = true
        radio.stateListAnimator = null
        val theme = GarbevanTheme.current(radio.context)
        // A tint or text colour the caller set stays; the screens' own layouts get the theme's.
        if (radio.buttonTintList == null) {
            radio.buttonTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(theme.color(theme.focus), theme.color(theme.mutedText))
            )
            radio.setTextColor(theme.color(theme.text))
        }
        styleRadio(radio, radio.hasFocus())
        // The screens listen on their RadioGroup, so the button's own focus listener is free.
        radio.setOnFocusChangeListener { _, hasFocus -> styleRadio(radio, hasFocus) }
    }

    private fun styleRadio(radio: RadioButton, hasFocus: Boolean) {
        val theme = GarbevanTheme.current(radio.context)
        val density = radio.resources.displayMetrics.density
        radio.background = GradientDrawable().apply {
            cornerRadius = 8 * density
            setColor(theme.color(if (hasFocus) theme.focusFill else theme.card))
            setStroke(((if (hasFocus) 4 else 1) * density).toInt(), theme.color(if (hasFocus) theme.focus else theme.cardStroke))
        }
        radio.scaleX = if (hasFocus) 1.012f else 1f
        radio.scaleY = if (hasFocus) 1.06f else 1f
    }
}
