/*
 * Opens activities for content screens without letting a launch failure crash the caller. Each
 * failure is logged with a module and stage tag, and an error dialog is then shown whose positive
 * button retries when a callback is given. openPlayer first rejects an intent whose stream_url
 * extra is not an http or https URL with a host, and then goes through openScreen.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

object SafeContentLauncher {
    private const val TAG = "GarbevanOpen"

    fun openScreen(
        activity: Activity,
        intent: Intent,
        module: String,
        retry: (() -> Unit)? = null
    ): Boolean {
        // A finishing or destroyed activity returns false silently, without logging or a dialog.
        if (!activity.canUse()) return false
        return try {
            activity.startActivity(intent)
            true
        } catch (error: RuntimeException) {
            activity.reportFailure(module, "navigation", error, retry)
            false
        }
    }

    fun openPlayer(
        activity: Activity,
        intent: Intent,
        module: String,
        retry: (() -> Unit)? = null
    ): Boolean {
        val streamUrl = intent.getStringExtra("stream_url").orEmpty()
        if (!isUsableStreamUrl(streamUrl)) {
            activity.reportFailure(module, "invalid_media", IllegalArgumentException("invalid stream"), retry)
            return false
        }
        return openScreen(activity, intent, module, retry)
    }

    fun isUsableStreamUrl(value: String): Boolean {
        if (value.isBlank()) return false
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
        val scheme = uri.scheme.orEmpty()
        return (scheme.equals("http", true) || scheme.equals("https", true)) &&
            uri.host.orEmpty().isNotBlank()
    }

    private fun Activity.canUse(): Boolean =
        !isFinishing && !isDestroyed

    private fun Activity.reportFailure(
        module: String,
        stage: String,
        error: Throwable,
        retry: (() -> Unit)?
    ) {
        // Only the exception's class name is logged, not its message.
        Log.w(TAG, "module=$module stage=$stage error=${error::class.java.simpleName}")
        if (!canUse()) return
        // Without a retry, both buttons read VOLTAR and the positive action does nothing.
        GarbevanMessageDialog.show(
            this,
            "Conteudo temporariamente indisponivel",
            "Nao foi possivel abrir este conteudo.",
            if (retry != null) "TENTAR NOVAMENTE" else "VOLTAR",
            "VOLTAR",
            { retry?.invoke() }
        )
    }
}
