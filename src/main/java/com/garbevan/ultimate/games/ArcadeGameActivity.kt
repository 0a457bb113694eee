package com.garbevan.ultimate.games

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.garbevan.ultimate.GarbevanActivity

/** Tela dos jogos arcade (Snake, Jogo da Velha, Labirinto); a view do jogo é o conteúdo. */
class ArcadeGameActivity : GarbevanActivity() {

    companion object {
        /** Nome do extra que identifica o jogo arcade a abrir. */
        const val EXTRA_ARCADE_GAME_TYPE = "ARCADE_GAME_TYPE"
    }

    private var gameView: BaseArcadeGameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        val view = when (KidsGameType.from(intent.getStringExtra(EXTRA_ARCADE_GAME_TYPE))) {
            KidsGameType.SNAKE -> SnakeGameView(this)
            KidsGameType.TIC_TAC_TOE -> TicTacToeGameView(this)
            KidsGameType.MAZE -> MazeGameView(this)
            // Grid games belong to MiniGameActivity.
            else -> {
                finish()
                return
            }
        }
        gameView = view
        setContentView(view)
        view.requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        gameView?.onHostPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        gameView?.onHostResume()
    }

    override fun onDestroy() {
        gameView?.releaseGame()
        super.onDestroy()
    }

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
