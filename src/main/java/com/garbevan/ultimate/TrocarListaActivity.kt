package com.garbevan.ultimate

import android.content.Intent
import android.os.Bundle

import com.garbevan.ultimate.databinding.ActivityTrocarListaBinding

/**
 * "Trocar lista": one button per list. A list whose credentials are saved becomes the active server
 * the way a health alert switches (SystemHealthAlertManager.switchServer: ActiveServerSession.select,
 * then the splash resyncs); a list without them opens the sign-in for it.
 */
class TrocarListaActivity : GarbevanActivity() {
    private lateinit var binding: ActivityTrocarListaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrocarListaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val theme = GarbevanTheme.current(this)
        window.decorView.setBackgroundColor(theme.color(theme.root))

        binding.btnSuper.setOnClickListener { switchTo("SUPER 4K") }
        binding.btnPro.setOnClickListener { switchTo("PRO") }
        binding.btnP2cine.setOnClickListener { switchTo("P2CINE") }
        binding.btnTvPlay.setOnClickListener { switchTo("TV PLAY") }
        binding.btnSuper.post { binding.btnSuper.requestFocus() }
    }

    private fun switchTo(server: String) {
        if (SystemHealthAlertManager.switchServer(this, server)) return
        startActivity(Intent(this, AuthActivity::class.java).putExtra("SERVER_NAME", server))
    }
}
