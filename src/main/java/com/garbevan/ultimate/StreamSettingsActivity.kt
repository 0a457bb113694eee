/*
 * Settings screen where the user picks a stream format and a live playback mode from two radio
 * groups, both kept in the "garbevan_settings" shared preferences. onCreate themes the screen,
 * binds the radio buttons and checks the saved choices, then attaches the change listeners.
 * Because the listeners are attached only after the saved choices are checked, restoring them
 * writes nothing and queues no sync. Later taps write the new value straight back. A format change
 * also queues a shared config sync.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

class StreamSettingsActivity : GarbevanActivity() {
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioAuto: RadioButton
    private lateinit var radioMpeg: RadioButton
    private lateinit var radioHls: RadioButton
    private lateinit var radioGroupPlaybackMode: RadioGroup
    private lateinit var radioPlaybackNormal: RadioButton
    private lateinit var radioPlaybackLowLatency: RadioButton
    private lateinit var radioPlaybackStable: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileSettingsLayout.setContentView(this, R.layout.activity_stream_settings)
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))
        findViewById<View?>(R.id.streamSettingsRoot)?.setBackgroundColor(theme.color(theme.root))
        findViewById<TextView?>(R.id.txtStreamSettingsTitle)?.setTextColor(theme.color(theme.accent))
        findViewById<TextView?>(R.id.txtPlaybackModeTitle)?.setTextColor(theme.color(theme.accent))

        radioGroup = findViewById(R.id.radioGroupStream)
        radioAuto = findViewById(R.id.radioAuto)
        radioMpeg = findViewById(R.id.radioMpeg)
        radioHls = findViewById(R.id.radioHls)
        radioGroupPlaybackMode = findViewById(R.id.radioGroupPlaybackMode)
        radioPlaybackNormal = findViewById(R.id.radioPlaybackNormal)
        radioPlaybackLowLatency = findViewById(R.id.radioPlaybackLowLatency)
        radioPlaybackStable = findViewById(R.id.radioPlaybackStable)
        // Gives all six radio buttons the shared focus styling before any of them is checked or
        // focused.
        listOf(radioAuto, radioMpeg, radioHls, radioPlaybackNormal, radioPlaybackLowLatency, radioPlaybackStable)
            .forEach { GarbevanFocus.applyRadio(it) }

        val prefs = getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
        // A missing key or any unrecognised string falls through to the auto button.
        val saved = prefs.getString("stream_format", "auto")
        when (saved) {
            "mpeg" -> radioMpeg.isChecked = true
            "hls" -> radioHls.isChecked = true
            else -> radioAuto.isChecked = true
        }
        val playbackMode = LivePlaybackPolicy.Mode.from(
            prefs.getString("live_playback_mode", LivePlaybackPolicy.Mode.NORMAL.value)
        )
        when (playbackMode) {
            LivePlaybackPolicy.Mode.LOW_LATENCY -> radioPlaybackLowLatency.isChecked = true
            LivePlaybackPolicy.Mode.STABLE -> radioPlaybackStable.isChecked = true
            LivePlaybackPolicy.Mode.NORMAL -> radioPlaybackNormal.isChecked = true
        }
        // Posting delays the focus request until the view has been attached and laid out, so the
        // request can take effect.
        radioAuto.post { radioAuto.requestFocus() }

        // Maps the checked button to a stored token. For example, checking radioHls stores "hls"
        // under stream_format and "M3U8/HLS" under compat_stream_format.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val value = when (checkedId) {
                R.id.radioMpeg -> "mpeg"
                R.id.radioHls -> "hls"
                else -> "auto"
            }
            // The inner apply is Kotlin's scope function that adds the second key to the same
            // editor. The trailing apply() then writes both keys together, asynchronously.
            prefs.edit()
                .putString("stream_format", value)
                .apply {
                    putString(
                        "compat_stream_format",
                        when (value) {
                            "mpeg" -> "TS"
                            "hls" -> "M3U8/HLS"
                            else -> "Auto"
                        }
                    )
                }
                .apply()
            // Sends only the compat label, under a camelCase key. The playback mode listener below
            // stores its value locally and queues no sync.
            PanelDeviceReporter.queueSharedConfigSync(
                applicationContext,
                mapOf(
                    "compatStreamFormat" to when (value) {
                        "mpeg" -> "TS"
                        "hls" -> "M3U8/HLS"
                        else -> "Auto"
                    }
                )
            )
        }

        radioGroupPlaybackMode.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.radioPlaybackLowLatency -> LivePlaybackPolicy.Mode.LOW_LATENCY
                R.id.radioPlaybackStable -> LivePlaybackPolicy.Mode.STABLE
                else -> LivePlaybackPolicy.Mode.NORMAL
            }
            prefs.edit()
                .putString("live_playback_mode", mode.value)
                .apply()
        }
    }
}
