package com.garbevan.ultimate

import android.content.Context

/**
 * The text of the "Teste liberado" dialog: the panel's trialSuccessMessage
 * (garbevan_panel/trial_success_message) with {usuario} and {servidor} filled in, or a default
 * text naming the user and the server.
 */
object TrialSuccessMessage {
    fun render(context: Context, user: String, serverDisplayName: String): String {
        val template = context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE)
            .getString("trial_success_message", "").orEmpty().trim()
            .ifBlank { "Seu teste foi liberado.\n\nUsuario: {usuario}\nServidor: {servidor}" }
        return template.replace("{usuario}", user).replace("{servidor}", serverDisplayName)
    }
}
