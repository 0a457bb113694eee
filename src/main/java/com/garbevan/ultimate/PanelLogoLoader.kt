package com.garbevan.ultimate

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Shows the panel's logo (garbevan_panel/logo_url) in the screens' logo view, or the bundled logo
 * when the panel gives none or it fails to load.
 */
object PanelLogoLoader {
    fun apply(context: Context, target: ImageView?) {
        val logo = target ?: return
        val raw = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
            .getString("logo_url", "").orEmpty().trim()
        // Relative panel paths are resolved against the panel asset base, as on the home.
        val url = if (raw.isBlank() || raw.startsWith("http://", true) ||
            raw.startsWith("https://", true) || raw.startsWith("data:image", true)
        ) raw else PanelConfigManager.PANEL_ASSET_BASE_URL + "/" + raw.trimStart('/')
        if (url.isBlank()) {
            logo.setImageResource(R.drawable.logo_ultimate_transparent)
            return
        }
        Glide.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(R.drawable.logo_ultimate_transparent)
            .into(logo)
    }
}
