/*
 * Lets the user choose the preferred player, stored as "preferred_player" in "garbevan_settings".
 * onCreate themes the root and title from the current palette and styles each radio button for
 * focus. It then checks the button matching the stored value, with unknown or missing values
 * checking Auto. Every later change is saved at once through the group's listener.
 */
package com.garbevan.ultimate

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

class PlayerSettingsActivity : GarbevanActivity() {

    private lateinit var radioGroup: RadioGroup
    private lateinit var radioAuto: RadioButton
    private lateinit var radioInterno: RadioButton
    private lateinit var radioVlc: RadioButton
    private lateinit var radioMx: RadioButton
    private lateinit var radioExterno: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileSettingsLayout.setContentView(this, R.layout.activity_player_settings)
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))
        findViewById<View>(R.id.playerSettingsRoot)?.setBackgroundColor(theme.color(theme.root))
        findViewById<TextView>(R.id.txtPlayerSettingsTitle)?.setTextColor(theme.color(theme.accent))

        radioGroup = findViewById(R.id.radioGroupPlayer)
        radioAuto = findViewById(R.id.radioAuto)
        radioInterno = findViewById(R.id.radioInterno)
        radioVlc = findViewById(R.id.radioVlc)
        radioMx = findViewById(R.id.radioMx)
        radioExterno = findViewById(R.id.radioExterno)

        listOf(radioAuto, radioInterno, radioVlc, radioMx, radioExterno).forEach {
            GarbevanFocus.applyRadio(it)
        }

        val prefs = getSharedPreferences("garbevan_settings", MODE_PRIVATE)
        when (prefs.getString("preferred_player", "auto")) {
            "interno" -> radioInterno.isChecked = true
            "vlc" -> radioVlc.isChecked = true
            "mx" -> radioMx.isChecked = true
            "externo" -> radioExterno.isChecked = true
            else -> radioAuto.isChecked = true
        }
        // Focus always goes to Auto, even when another option is checked. Posting defers the
        // request until the view is attached.
        radioAuto.post { radioAuto.requestFocus() }

        // The listener is attached after the initial check, so restoring the stored value doesn't
        // write it back.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val value = when (checkedId) {
                R.id.radioInterno -> "interno"
                R.id.radioVlc -> "vlc"
                R.id.radioMx -> "mx"
                R.id.radioExterno -> "externo"
                else -> "auto"
            }
            prefs.edit().putString("preferred_player", value).apply()
        }
    }
}
