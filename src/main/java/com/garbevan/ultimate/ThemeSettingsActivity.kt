package com.garbevan.ultimate

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/**
 * Theme choice. A hand-picked theme is saved as "app_theme" with "app_theme_manual", so the panel's
 * default theme no longer replaces it; Automatico follows the panel's theme again.
 */
class ThemeSettingsActivity : GarbevanActivity() {

    private lateinit var radioGroup: RadioGroup

    /**
     * Each button's saved value is the id of the palette GarbevanTheme gives for it.
     */
    private val themes = linkedMapOf(
        R.id.radioNeon to "garbevan",
        R.id.radioAzul to "azul",
        R.id.radioVermelho to "vermelho",
        R.id.radioDark to "dark",
        R.id.radioClaro to "claro",
        R.id.radioBasico to "basico"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileSettingsLayout.setContentView(this, R.layout.activity_theme_settings)
        radioGroup = findViewById(R.id.radioGroupTheme)
        applyScreenTheme()

        val prefs = getSharedPreferences("garbevan_settings", MODE_PRIVATE)
        val checkedId = if (prefs.getBoolean("app_theme_manual", false)) {
            themes.entries.firstOrNull { it.value == GarbevanTheme.current(this).id }?.key ?: R.id.radioNeon
        } else {
            R.id.radioAuto
        }
        radioGroup.check(checkedId)
        // Focus starts on the saved choice, posted so it runs after the first layout.
        findViewById<RadioButton>(checkedId).let { radio -> radio.post { radio.requestFocus() } }

        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        radioGroup.setOnCheckedChangeListener { _, id ->
            val panelTheme = getSharedPreferences("garbevan_panel", MODE_PRIVATE)
                .getString("default_theme", "").orEmpty()
            prefs.edit()
                .putString("app_theme", themes[id] ?: PanelConfigManager.appThemeFor(panelTheme))
                .putBoolean("app_theme_manual", id != R.id.radioAuto)
                .apply()
            // This screen repaints at once; the others take the palette on their next
            // GarbevanTheme.current call.
            applyScreenTheme()
        }
    }

    private fun applyScreenTheme() {
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))
        findViewById<View>(R.id.themeSettingsRoot)?.setBackgroundColor(theme.color(theme.root))
        findViewById<TextView>(R.id.txtThemeSettingsTitle)?.setTextColor(theme.color(theme.accent))
        (0 until radioGroup.childCount).mapNotNull { radioGroup.getChildAt(it) as? RadioButton }.forEach {
            // Cleared so GarbevanFocus paints the new palette's tint and text colour.
            it.buttonTintList = null
            GarbevanFocus.applyRadio(it)
        }
    }
}
