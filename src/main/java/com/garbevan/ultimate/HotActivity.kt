/*
 * A hub screen with two focusable cards, one opening live channels and one opening movies. Each
 * card launches its target with HOT_MODE set to true and a keyword array. The launch goes through
 * SafeContentLauncher.openScreen under the "hot" tag, along with a lambda that repeats the same
 * launch. Cards are drawn in code as rounded backgrounds whose fill, stroke width and stroke color
 * follow focus, using theme colors when focused. Back and Escape close the screen, and the window
 * stays in immersive full screen.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button

class HotActivity : GarbevanActivity() {
    companion object {
        const val EXTRA_HOT_MODE = "HOT_MODE"
        const val EXTRA_HOT_KEYWORDS = "HOT_KEYWORDS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_hot)

        bindHotButton(R.id.btnHotChannels) {
            openHot(LiveChannelsActivity::class.java)
        }

        bindHotButton(R.id.btnHotMovies) {
            openHot(MoviesActivity::class.java)
        }

        findViewById<Button>(R.id.btnHotChannels).post {
            findViewById<Button>(R.id.btnHotChannels).requestFocus()
        }
    }

    private fun bindHotButton(id: Int, action: () -> Unit) {
        findViewById<Button>(id).apply {
            // Tint and the state-list animator are cleared so the drawable from applyCardFocus
            // shows as-is and focus changes do not animate elevation.
            backgroundTintList = null
            stateListAnimator = null
            setOnFocusChangeListener { view, hasFocus ->
                applyCardFocus(view as Button, hasFocus)
            }
            setOnClickListener {
                // Taking focus first makes a touch click leave the card highlighted, just like a
                // remote selection.
                requestFocus()
                action()
            }
            // Paints the unfocused look right away, before any focus event arrives.
            applyCardFocus(this, false)
        }
    }

    private fun openHot(target: Class<*>, vararg keywords: String) {
        val intent = Intent(this, target)
            .putExtra(EXTRA_HOT_MODE, true)
            .putExtra(EXTRA_HOT_KEYWORDS, keywords)
        // Both current callers pass no keywords, so EXTRA_HOT_KEYWORDS holds an empty string
        // array.
        SafeContentLauncher.openScreen(this, intent, "hot") { openHot(target, *keywords) }
    }

    private fun applyCardFocus(button: Button, hasFocus: Boolean) {
        // The theme is looked up on every focus change, so the focused colors follow the current
        // theme.
        val theme = GarbevanTheme.current(this)
        button.background = GradientDrawable().apply {
            cornerRadius = 18f
            setColor(Color.parseColor(if (hasFocus) theme.focusFill else "#D91C070A"))
            setStroke(
                if (hasFocus) 5 else 2,
                Color.parseColor(if (hasFocus) theme.focus else "#AAFF3B3B")
            )
        }
        button.setTextColor(Color.WHITE)
        button.typeface = if (hasFocus) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both the down and up events are consumed, so neither reaches the default back handling;
        // finish runs only once, on the down event.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun enableFullScreen() {
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
    }
}
