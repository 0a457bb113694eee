/*
 * Builds a vertical PIN entry widget from three parts: a masked display, a 3x4 grid of keys, and a
 * confirm button, all styled from the current GarbevanTheme palette. Digits go into a
 * StringBuilder capped at four characters, whether they come from on-screen keys, hardware number
 * keys or setValue. Each redraw of the mask also reports the new text to the pin-changed listener.
 * requestInitialFocus parks focus on the container itself, so the first D-pad press only moves
 * focus into the grid and does not act on a key. Enter and the confirm button both fire the submit
 * listener.
 */
package com.garbevan.ultimate

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

class NumericPinPad @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val pin = StringBuilder()
    /**
     * A smallestScreenWidthDp below 600 selects the shorter key, display and confirm heights: a
     * 360dp phone gets 36dp keys, while a 720dp tablet gets 44dp.
     */
    private val compact = resources.configuration.smallestScreenWidthDp < 600
    private val keyHeightDp = if (compact) 36 else 44
    private val displayHeightDp = if (compact) 40 else 48
    private val confirmHeightDp = if (compact) 40 else 46
    private val display: TextView
    private val keypad: GridLayout
    private val submitButton: Button
    /**
     * Set by requestInitialFocus and cleared by the first D-pad arrow press in dispatchKeyEvent;
     * while it is true, children cannot take focus.
     */
    private var navigationFocusDeferred = false
    private var onPinChanged: ((String) -> Unit)? = null
    private var onSubmit: (() -> Unit)? = null

    val value: String get() = pin.toString()

    init {
        orientation = VERTICAL
        val palette = GarbevanTheme.current(context)
        display = TextView(context).apply {
            gravity = Gravity.CENTER
            // The display starts blank, and the "PIN" placeholder appears only after
            // refreshDisplay runs with an empty pin, for example after setValue("").
            text = ""
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.color(if (palette.isLight) palette.text else "#FFFFFF"))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(palette.color(palette.card))
                setStroke(dp(2), palette.color(palette.cardStroke))
            }
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(displayHeightDp))
        }
        addView(display)
        keypad = GridLayout(context).apply {
            columnCount = 3
            rowCount = 4
            useDefaultMargins = false
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        }
        addView(keypad)
        // The twelve labels fill the 3-column grid row by row, so the bottom row is clear, zero,
        // backspace; the click handler treats every other label as a digit.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "LIMPAR", "0", "APAGAR").forEach { label ->
            keypad.addView(createKey(label))
        }
        submitButton = Button(context).apply {
            text = "CONFIRMAR"
            textSize = 15f
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            minHeight = 0
            minimumHeight = 0
            styleKey(this, false)
            onFocusChangeListener = OnFocusChangeListener { view, hasFocus -> styleKey(view, hasFocus) }
            setOnClickListener { onSubmit?.invoke() }
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(confirmHeightDp)).apply { topMargin = dp(7) }
        }
        addView(submitButton)
    }

    /**
     * Keeps only digit characters and then the first four, so "12a345" becomes "1234"; it always
     * notifies the listener, even when the result equals the old pin.
     */
    fun setValue(value: String) {
        pin.clear()
        pin.append(value.filter { it.isDigit() }.take(MAX_PIN_LENGTH))
        refreshDisplay()
    }

    fun setOnPinChanged(listener: (String) -> Unit) {
        onPinChanged = listener
    }

    fun setOnSubmit(listener: () -> Unit) {
        onSubmit = listener
    }

    fun setSubmitButtonVisible(visible: Boolean) {
        submitButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Blocking descendants and making the pad itself focusable lands focus on the container
     * instead of a key, so an early confirm or digit press cannot happen by accident.
     */
    fun requestInitialFocus() {
        navigationFocusDeferred = true
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        isFocusable = true
        isFocusableInTouchMode = true
        keypad.clearFocus()
        submitButton.clearFocus()
        requestFocus()
    }

    /**
     * Only key-down events are handled here, and the deferred-focus check runs first so the first
     * arrow after requestInitialFocus is consumed. KeyEvent.number gives the key's printed digit,
     * so both number-row and keypad digits append; other keys, including later arrows, go to
     * normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (navigationFocusDeferred && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                navigationFocusDeferred = false
                descendantFocusability = FOCUS_AFTER_DESCENDANTS
                // Child 0 is the "1" key, the first one added.
                keypad.getChildAt(0)?.requestFocus()
                return true
            }
            if (event.number in '0'..'9') { appendDigit(event.number.toString()); return true }
            when (event.keyCode) {
                KeyEvent.KEYCODE_DEL -> { deleteLastDigit(); return true }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> { onSubmit?.invoke(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun createKey(label: String): Button = Button(context).apply {
        text = label
        // The word labels, longer than two characters, get the smaller 12sp text.
        textSize = if (label.length > 2) 12f else 19f
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = true
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(4), 0, dp(4), 0)
        styleKey(this, false)
        onFocusChangeListener = OnFocusChangeListener { view, hasFocus -> styleKey(view, hasFocus) }
        setOnClickListener {
            when (label) {
                "APAGAR" -> deleteLastDigit()
                "LIMPAR" -> clearPin()
                else -> appendDigit(label)
            }
        }
        // Zero width combined with column weight 1 splits each row equally among its three keys.
        layoutParams = GridLayout.LayoutParams().apply {
            width = 0
            height = dp(keyHeightDp)
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            setMargins(dp(3), dp(3), dp(3), dp(3))
        }
    }

    private fun appendDigit(digit: String) {
        // Digits past the fourth are ignored silently, with no listener call.
        if (pin.length >= MAX_PIN_LENGTH) return
        pin.append(digit)
        refreshDisplay()
    }

    private fun deleteLastDigit() {
        if (pin.isEmpty()) return
        pin.deleteCharAt(pin.lastIndex)
        refreshDisplay()
    }

    private fun clearPin() {
        // Returns early on an empty pin, so clearing nothing fires no listener.
        if (pin.isEmpty()) return
        pin.clear()
        refreshDisplay()
    }

    private fun refreshDisplay() {
        // Shows one asterisk per digit; three digits show "***".
        display.text = if (pin.isEmpty()) "PIN" else "*".repeat(pin.length)
        onPinChanged?.invoke(pin.toString())
    }

    /**
     * Rebuilt on every focus change: a focused key gets the focus fill, a 3dp focus stroke and
     * bold text, while an unfocused key gets the card fill and a 1dp card stroke.
     */
    private fun styleKey(view: View, focused: Boolean) {
        val palette = GarbevanTheme.current(context)
        view.background = GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(palette.color(if (focused) palette.focusFill else palette.card))
            setStroke(dp(if (focused) 3 else 1), palette.color(if (focused) palette.focus else palette.cardStroke))
        }
        if (view is TextView) {
            view.setTextColor(palette.color(if (palette.isLight) palette.text else "#FFFFFF"))
            view.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Converts dp to pixels and truncates, so 36dp at density 2.75 gives 99 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val MAX_PIN_LENGTH = 4
    }
}
