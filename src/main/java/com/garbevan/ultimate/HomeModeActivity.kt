/*
 * Shows a choice between a TV and a mobile home layout. Each button stores its mode string under
 * KEY_HOME_MODE in the private garbevan_device preferences. It then opens MainActivity and
 * finishes this screen, so Back does not return here. The window is put in immersive full screen
 * on creation and again whenever it regains focus.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

/**
 * Selector del modo de inicio (TV o móvil); el modo elegido se guarda en
 * preferencias antes de abrir la pantalla principal.
 */
class HomeModeActivity : GarbevanActivity() {
    companion object {
        const val PREFS = "garbevan_device"
        const val KEY_HOME_MODE = "home_mode"
        const val MODE_TV = "tv"
        const val MODE_MOBILE = "mobile"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_home_mode)

        PanelLogoLoader.apply(this, findViewById<ImageView>(R.id.imgHomeModeLogo))

        val btnModeTv = findViewById<Button>(R.id.btnModeTv)
        btnModeTv.setOnClickListener { saveModeAndContinue(MODE_TV) }

        findViewById<Button>(R.id.btnModeMobile).setOnClickListener {
            saveModeAndContinue(MODE_MOBILE)
        }

        // Posted so that focus is requested after layout, letting remote-control navigation start
        // on the TV button.
        btnModeTv.post { btnModeTv.requestFocus() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the flags whenever the window gets focus back, since they can be cleared while
        // it is unfocused.
        if (hasFocus) enableFullScreen()
    }

    private fun saveModeAndContinue(mode: String) {
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_HOME_MODE, mode)
            .apply()

        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new mode when MainActivity starts.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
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
