package com.garbevan.ultimate

import android.content.Intent
import android.os.Bundle

/**
 * Redireciona TV AO VIVO para a lista de canais.
 * Não cria interface própria.
 */
class LiveTvActivity : GarbevanActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These extras make the channel list open on all categories.
        val intent = Intent(this, LiveChannelsActivity::class.java).apply {
            putExtra("category_id", "all")
            putExtra("category_name", "TV AO VIVO")
        }

        startActivity(intent)
        // Finishing here means Back does not return to an empty screen.
        finish()
    }
}
