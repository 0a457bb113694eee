/*
 * Shows the game menu: nine cards, one per game type, each launching its game screen, plus a
 * button that toggles the sound preference in GamePreferences. onCreate sets things up in order:
 * full-screen flags, the mobile check, the layout, theming, card and button binding, the sound
 * label and, on mobile only, a two-column grid. The isMobile flag selects touch use or
 * focus-driven use. Off mobile, clicked views take focus, the first card is focused at start, and
 * confirm keys on a focused card become clicks.
 */
package com.garbevan.ultimate.games

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import com.garbevan.ultimate.MobileHomeActivity
import com.garbevan.ultimate.GarbevanActivity
import com.garbevan.ultimate.GarbevanPalette
import com.garbevan.ultimate.GarbevanTheme
import com.garbevan.ultimate.R

class KidsGamesActivity : GarbevanActivity() {
    private val palette: GarbevanPalette by lazy { GarbevanTheme.current(this) }
    private lateinit var soundButton: android.widget.Button
    private var isMobile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        // Must be set before bindGame and applyMobileLayout run, since both read it.
        isMobile = MobileHomeActivity.shouldUseMobileHome(this)
        setContentView(R.layout.activity_kids_games)
        soundButton = findViewById(R.id.btnGamesSound)
        applyTheme()

        bindGame(R.id.btnGameMemory, KidsGameType.MEMORY)
        bindGame(R.id.btnGamePuzzle, KidsGameType.PUZZLE)
        bindGame(R.id.btnGameColor, KidsGameType.COLOR)
        bindGame(R.id.btnGameCounting, KidsGameType.COUNTING)
        bindGame(R.id.btnGameOdd, KidsGameType.ODD_ONE)
        bindGame(R.id.btnGameMath, KidsGameType.MATH)
        bindGame(R.id.btnGameSnake, KidsGameType.SNAKE)
        bindGame(R.id.btnGameTicTacToe, KidsGameType.TIC_TAC_TOE)
        bindGame(R.id.btnGameMaze, KidsGameType.MAZE)

        bindActionButton(soundButton) {
            GamePreferences.setSoundEnabled(this, !GamePreferences.isSoundEnabled(this))
            updateSoundLabel()
        }

        updateSoundLabel()
        applyMobileLayout()
        // Posted so the focus request runs after the card is attached and laid out.
        if (!isMobile) findViewById<GameMenuCardView>(R.id.btnGameMemory).post { findViewById<GameMenuCardView>(R.id.btnGameMemory).requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the label on return, so it shows the stored value even if that value changed
        // while this screen was in the background.
        updateSoundLabel()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back and Escape close the screen on key down. The matching up event is also consumed, so
        // nothing else reacts to it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) finish()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        ) {
            (currentFocus as? GameMenuCardView)?.let {
                // The return inside let leaves dispatchKeyEvent itself. Down and repeat events on
                // a focused card are swallowed, and the click fires once, on the first key up.
                if (event.action == KeyEvent.ACTION_UP && event.repeatCount == 0) it.performClick()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun bindGame(id: Int, type: KidsGameType) {
        val card = findViewById<GameMenuCardView>(id)
        card.setGameType(type)
        card.isClickable = true
        card.setOnClickListener {
            if (!isMobile) card.requestFocus()
            // SNAKE, TIC_TAC_TOE and MAZE open ArcadeGameActivity; the other six types open
            // MiniGameActivity.
            val target = when (type) {
                KidsGameType.SNAKE, KidsGameType.TIC_TAC_TOE, KidsGameType.MAZE -> ArcadeGameActivity::class.java
                else -> MiniGameActivity::class.java
            }
            // Each target gets its own extra key, carrying the enum name in the form
            // KidsGameType.from matches.
            val extra = if (target == ArcadeGameActivity::class.java) "ARCADE_GAME_TYPE" else "GAME_TYPE"
            startActivity(Intent(this, target).putExtra(extra, type.name))
        }
    }

    private fun bindActionButton(button: android.widget.Button, action: () -> Unit) {
        // Clearing the tint and the state animator lets the drawables from styleButton show
        // unchanged, without the button's default tint or elevation animation.
        button.backgroundTintList = null
        button.stateListAnimator = null
        button.setOnFocusChangeListener { _, focused -> styleButton(button, focused) }
        button.setOnClickListener {
            if (!isMobile) button.requestFocus()
            action()
        }
        styleButton(button, false)
    }

    private fun styleButton(button: android.widget.Button, focused: Boolean) {
        button.background = GradientDrawable().apply {
            cornerRadius = 12f
            setColor(palette.color(if (focused) palette.focusFill else palette.card))
            // Focus is shown by the fill, a 5 px instead of 2 px stroke, bold text and a 2.5%
            // enlargement. The stroke widths are raw pixels, not dp.
            setStroke(if (focused) 5 else 2, palette.color(if (focused) palette.focus else palette.cardStroke))
        }
        button.setTextColor(palette.color(palette.text))
        button.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        button.scaleX = if (focused) 1.025f else 1f
        button.scaleY = if (focused) 1.025f else 1f
    }

    private fun applyTheme() {
        val root = findViewById<View>(R.id.kidsGamesRoot)
        root.setBackgroundColor(palette.color(palette.root))
        // Recolors every TextView first, so the title and subtitle colors set next must come after
        // this call.
        applyTextTheme(root)
        findViewById<android.widget.TextView>(R.id.txtGamesTitle).setTextColor(palette.color(palette.accent))
        findViewById<android.widget.TextView>(R.id.txtGamesSubtitle).setTextColor(palette.color(palette.mutedText))
    }

    private fun applyTextTheme(view: View) {
        if (view is android.widget.TextView) view.setTextColor(palette.color(palette.text))
        // Walks the whole view tree depth first. Buttons are TextViews too, so their text color is
        // also set here.
        if (view is ViewGroup) for (i in 0 until view.childCount) applyTextTheme(view.getChildAt(i))
    }

    private fun updateSoundLabel() {
        soundButton.text = if (GamePreferences.isSoundEnabled(this)) "Som: ligado" else "Som: desligado"
    }

    private fun applyMobileLayout() {
        if (!isMobile) return

        val cardIds = intArrayOf(
            R.id.btnGameMemory,
            R.id.btnGamePuzzle,
            R.id.btnGameColor,
            R.id.btnGameCounting,
            R.id.btnGameOdd,
            R.id.btnGameMath,
            R.id.btnGameSnake,
            R.id.btnGameTicTacToe,
            R.id.btnGameMaze
        )
        val grid = findViewById<GridLayout>(R.id.gamesGrid)
        // Layout is suppressed while the params change and restored in finally, so a layout is
        // requested afterwards even if a step throws.
        grid.suppressLayout(true)
        try {
            // Define linhas explicitamente: 5 linhas x 2 colunas.
            grid.rowCount = 5
            cardIds.forEachIndexed { index, id ->
                val card = findViewById<GameMenuCardView>(id)
                // Cards fill the grid row by row. Index 5 gives row 2, column 1, and the ninth
                // card, index 8, sits alone at row 4, column 0.
                val row = index / 2
                val column = index % 2
                val params = GridLayout.LayoutParams(
                    GridLayout.spec(row),
                    GridLayout.spec(column, 1f)
                ).apply {
                    // Width 0 with a column weight of 1 splits each row's width equally between
                    // the two columns.
                    width = 0
                    height = dp(150)
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                }
                card.layoutParams = params
            }
            grid.columnCount = 2

            // A altura do grid passa a acompanhar o conteúdo das linhas.
            grid.layoutParams = grid.layoutParams.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        } finally {
            grid.suppressLayout(false)
            grid.requestLayout()
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, 150 dp at density 2.75 gives 412 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Hides the status and navigation bars with the deprecated window flags. With
     * IMMERSIVE_STICKY, a swipe shows the bars only briefly. onWindowFocusChanged reapplies these
     * flags each time the window regains focus.
     */
    private fun enableFullScreen() {
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        run {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }
}
