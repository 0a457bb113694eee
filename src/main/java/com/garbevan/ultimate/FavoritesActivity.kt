/*
 * Shows a favorites menu whose three buttons open the live channel, movie and series screens with
 * EXTRA_OPEN_FAVORITES set to true, plus a back button that finishes the activity. Every button is
 * drawn by styleButton from the current GarbevanTheme, and styleButton runs again on each focus
 * change so the focused button stands out during remote or keypad navigation. Full-screen
 * immersive flags are set in onCreate and set again whenever the window regains focus.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

class FavoritesActivity : GarbevanActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_favorites)
        val btnLive = findViewById<Button>(R.id.btnFavLive)
        val btnMovies = findViewById<Button>(R.id.btnFavMovies)
        val btnSeries = findViewById<Button>(R.id.btnFavSeries)
        // Each content button hands SafeContentLauncher.openScreen its destination intent together
        // with its own tag.
        btnLive.setOnClickListener {
            val destination = Intent(this, LiveChannelsActivity::class.java).putExtra(EXTRA_OPEN_FAVORITES, true)
            SafeContentLauncher.openScreen(this, destination, "favorites_channels") { SafeContentLauncher.openScreen(this, destination, "favorites_channels") }
        }
        btnMovies.setOnClickListener {
            val destination = Intent(this, MoviesActivity::class.java).putExtra(EXTRA_OPEN_FAVORITES, true)
            SafeContentLauncher.openScreen(this, destination, "favorites_movies") { SafeContentLauncher.openScreen(this, destination, "favorites_movies") }
        }
        btnSeries.setOnClickListener {
            val destination = Intent(this, SeriesStreamingActivity::class.java).putExtra(EXTRA_OPEN_FAVORITES, true)
            SafeContentLauncher.openScreen(this, destination, "favorites_series") { SafeContentLauncher.openScreen(this, destination, "favorites_series") }
        }
        val btnBack = findViewById<Button>(R.id.btnFavBack)
        btnBack.setOnClickListener { finish() }
        // The platform tint, state animator and default focus highlight (API 26 and up) are
        // cleared so they cannot draw over the styleButton drawable; the focus listener then
        // restyles the button whenever it gains or loses focus.
        listOf(btnLive, btnMovies, btnSeries, btnBack).forEach {
            it.backgroundTintList = null
            it.stateListAnimator = null
            if (Build.VERSION.SDK_INT >= 26) it.defaultFocusHighlightEnabled = false
            styleButton(it, false)
            it.setOnFocusChangeListener { _, hasFocus -> styleButton(it, hasFocus) }
        }
        // This runs once the view is laid out; calling styleButton alongside requestFocus applies
        // the focused look to the first button right away.
        btnLive.post { btnLive.requestFocus(); styleButton(btnLive, true) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    private fun enableFullScreen() {
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * A focused button gets the focusFill background, a 5 dp focus stroke, bold text and 1.06
     * scale, while an unfocused one gets the card background, a 1 dp cardStroke, normal text and
     * scale 1. Text is white unless the theme is light.
     */
    private fun styleButton(button: Button, focused: Boolean) {
        val theme = GarbevanTheme.current(this)
        button.background = GradientDrawable().apply {
            cornerRadius = dpToPx(12).toFloat()
            setColor(Color.parseColor(if (focused) theme.focusFill else theme.card))
            setStroke(dpToPx(if (focused) 5 else 1), Color.parseColor(if (focused) theme.focus else theme.cardStroke))
        }
        button.backgroundTintList = null
        button.setTextColor(theme.color(if (theme.isLight) theme.text else "#FFFFFF"))
        button.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        button.alpha = 1f
        button.scaleX = if (focused) 1.06f else 1f
        button.scaleY = if (focused) 1.06f else 1f
    }

    /**
     * The result is truncated toward zero, so 12 dp at density 2.75 gives 33 px and 1 dp at
     * density 1.5 gives 1 px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    companion object { const val EXTRA_OPEN_FAVORITES = "OPEN_FAVORITES" }
}
