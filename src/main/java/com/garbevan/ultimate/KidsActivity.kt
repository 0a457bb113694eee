/*
 * Shows a kids menu with four cards: live channels, movies, series and games. Live, movies and
 * series open their screens with a kids-mode flag and a keyword array; only the live card passes
 * keywords. Every card is styled through applyCardFocus, and each launch goes through
 * SafeContentLauncher.openScreen. In mobile-home mode the cards are resized for touch and no card
 * takes initial focus; otherwise the live card gets focus once layout is done.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.garbevan.ultimate.games.KidsGamesActivity

class KidsActivity : GarbevanActivity() {
    companion object {
        const val EXTRA_KIDS_MODE = "KIDS_MODE"
        const val EXTRA_KIDS_KEYWORDS = "KIDS_KEYWORDS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_kids)

        // Read once here; the click handler in bindKidsCard reads shouldUseMobileHome again on
        // every click.
        val mobileHome = MobileHomeActivity.shouldUseMobileHome(this)
        if (mobileHome) applyMobileTouchLayout()

        bindKidsCard(R.id.btnKidsLive) {
            openLive(
                "desenho", "desenhos", "infantil", "kids", "cartoon", "disney", "nick",
                "toon", "baby", "junior", "jrs", "anime", "animes", "naruto", "dragon ball",
                "dragonball", "pokemon", "digimon"
            )
        }
        bindKidsCard(R.id.btnKidsMovies) { openMovies() }
        bindKidsCard(R.id.btnKidsSeries) { openSeries() }
        // The games card sends no kids extras, and the lambda it passes repeats the same
        // openScreen call with the same intent.
        bindKidsCard(R.id.btnKidsGames) {
            val intent = Intent(this, KidsGamesActivity::class.java)
            SafeContentLauncher.openScreen(this, intent, "kids_games") {
                SafeContentLauncher.openScreen(this, intent, "kids_games")
            }
        }

        // Posting delays the focus request until the view is attached and laid out, so the live
        // card is the starting point for D-pad navigation.
        if (!mobileHome) findViewById<Button>(R.id.btnKidsLive).post {
            findViewById<Button>(R.id.btnKidsLive).requestFocus()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while the window is unfocused, so they are set again
        // whenever focus returns.
        if (hasFocus) enableFullScreen()
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK || event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
            // Both the down and up events are consumed, but only the down event finishes the
            // activity, so one press closes the screen once.
            if (event.action == android.view.KeyEvent.ACTION_DOWN) finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun enableFullScreen() {
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun bindKidsCard(id: Int, action: () -> Unit) {
        val button = findViewById<Button>(id)
        // Clearing the tint and state animator lets the GradientDrawable from applyCardFocus show
        // as built, with no default press or elevation effect.
        button.backgroundTintList = null
        button.stateListAnimator = null
        button.setOnFocusChangeListener { _, hasFocus -> applyCardFocus(button, hasFocus) }
        button.setOnClickListener {
            // Fora do modo celular, o foco acompanha o card clicado antes da ação.
            if (!MobileHomeActivity.shouldUseMobileHome(this)) button.requestFocus()
            action()
        }
        // Gives each card its unfocused look before any focus event arrives.
        applyCardFocus(button, false)
    }

    private fun applyMobileTouchLayout() {
        findViewById<LinearLayout>(R.id.kidsRoot).setPadding(dp(12), dp(12), dp(12), dp(12))
        // The panel width is the smaller of 280dp and 46% of the screen width. For example, a
        // 1080px screen at density 2.75 gives min(770, 496) = 496px.
        findViewById<LinearLayout>(R.id.kidsMenuPanel).layoutParams = LinearLayout.LayoutParams(
            kotlin.math.min(dp(280), (resources.displayMetrics.widthPixels * 0.46f).toInt()),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        listOf(R.id.btnKidsLive, R.id.btnKidsMovies, R.id.btnKidsSeries, R.id.btnKidsGames).forEachIndexed { index, id ->
            findViewById<Button>(id).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).also {
                    // The first card sits closer to the panel top than the gaps between later
                    // cards.
                    it.topMargin = if (index == 0) dp(4) else dp(8)
                }
                textSize = 18f
                isClickable = true
            }
        }
    }

    /**
     * Truncates toward zero. For example, 12dp at density 2.75 is 33px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyCardFocus(button: Button, focused: Boolean) {
        val palette = GarbevanTheme.current(this)
        val background = GradientDrawable().apply {
            cornerRadius = 18f
            setColor(Color.parseColor(if (focused) palette.focusFill else "#D8CBB6FF"))
            // Stroke widths are raw pixels, not dp. Focused colors come from the current theme
            // palette, and unfocused colors are fixed.
            setStroke(if (focused) 5 else 2, Color.parseColor(if (focused) palette.focus else "#66FFFFFF"))
        }
        button.background = background
        button.setTextColor(Color.WHITE)
        button.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Called with no arguments, so the extra holds an empty string array rather than no value.
     */
    private fun openMovies(vararg keywords: String) {
        val intent = Intent(this, MoviesActivity::class.java)
            .putExtra(EXTRA_KIDS_MODE, true)
            .putExtra(EXTRA_KIDS_KEYWORDS, keywords)
        // The lambda rebuilds the same launch by calling openMovies again with the same keywords;
        // openSeries and openLive follow the same pattern.
        SafeContentLauncher.openScreen(this, intent, "kids_movies") { openMovies(*keywords) }
    }

    private fun openSeries(vararg keywords: String) {
        val intent = Intent(this, SeriesStreamingActivity::class.java)
            .putExtra(EXTRA_KIDS_MODE, true)
            .putExtra(EXTRA_KIDS_KEYWORDS, keywords)
        SafeContentLauncher.openScreen(this, intent, "kids_series") { openSeries(*keywords) }
    }

    private fun openLive(vararg keywords: String) {
        val intent = Intent(this, LiveChannelsActivity::class.java)
            .putExtra(EXTRA_KIDS_MODE, true)
            .putExtra(EXTRA_KIDS_KEYWORDS, keywords)
        SafeContentLauncher.openScreen(this, intent, "kids_channels") { openLive(*keywords) }
    }
}
