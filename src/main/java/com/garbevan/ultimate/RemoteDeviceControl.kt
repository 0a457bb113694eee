/*
 * Polls a remote panel while an activity is resumed, sending the last command outcome and
 * receiving either a block state or a remote access command for the current seller. As an activity
 * lifecycle callback it tracks the resumed activity and posts one poll at a time on the
 * main-thread handler, with at most one HTTP request and one command in flight. A command either
 * runs a manual refresh or prepares a catalog from the supplied access, then waits for a later
 * poll that repeats the same id before activating it. Outcomes and the block flag are kept in
 * shared preferences, tagged with the seller they belong to.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class RemoteDeviceControl(private val app: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Holds the state of the command now being run. start fills in cancel and timeout, and a
     * reference check against the command field tells every callback whether its job is still the
     * current one.
     */
    private class Command(val id: String, val seller: String) {
        var cancel: (() -> Unit)? = null
        var timeout: Runnable? = null
        /**
         * Set only after the catalog has been prepared without errors. onReply invokes it when a
         * later poll returns the same command id with its access object.
         */
        var applyPrepared: ((JSONObject?) -> Unit)? = null
        var progress: Int? = null
        var stage: String = "Validando a lista…"
    }

    /**
     * All fields are changed only on the main thread. Network callbacks hop back through this
     * handler in onReply.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val settings = app.getSharedPreferences(DEVICE_PREFS, 0)
    private val currentRefresh = HomeManualRefresh(app)
    private var foreground: Activity? = null
    /**
     * Non-null while a poll request is in flight. checkPanel skips polling while it is set, and
     * onReply drops replies from any other call.
     */
    private var request: Call? = null
    private var command: Command? = null
    /**
     * A single Runnable instance lets schedule remove the pending poll before posting it again, so
     * at most one poll is ever queued.
     */
    private val poll = Runnable { checkPanel() }

    override fun onActivityResumed(activity: Activity) {
        foreground = activity
        // Each resume re-checks the stored block. SellerBlockedActivity is excluded so it does not
        // reopen itself.
        if (isBlocked(activity) && activity !is SellerBlockedActivity) showBlocked(activity)
        updateHomeSyncNotice()
        schedule(0L)
    }
    override fun onActivityPaused(activity: Activity) {
        // A pause from an activity that is no longer tracked leaves the current one and its poll
        // untouched.
        if (foreground !== activity) return
        foreground = null
        // An in-flight request still finishes, but schedule then posts nothing because no activity
        // is tracked.
        handler.removeCallbacks(poll)
    }
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun schedule(delay: Long) {
        handler.removeCallbacks(poll)
        // With no resumed activity nothing is posted, and polling restarts only from
        // onActivityResumed.
        if (foreground != null) handler.postDelayed(poll, delay)
    }

    private fun updateHomeSyncNotice() {
        (foreground as? UltimateHomeActivity)?.showRemoteSyncProgress(command?.progress, command?.stage)
    }

    /**
     * The identity check stops a replaced or cancelled job from overwriting the progress shown on
     * the home screen.
     */
    private fun reportProgress(job: Command, value: Int?, stage: String) {
        if (command !== job) return
        job.progress = value
        job.stage = stage
        updateHomeSyncNotice()
    }

    private fun checkPanel() {
        // Only one request may be in flight at a time.
        if (foreground == null || request != null) return
        val seller = SellerIdentityManager.code(app)
        // Returning here reschedules nothing, so polling stays stopped until the next resume.
        if (!SellerIdentityManager.isValidCode(seller)) return
        val body = SellerIdentityManager.addTo(JSONObject(), app)
        // A pending result is sent again on every poll until the panel reports it accepted.
        savedResult(seller)?.let { body.put("commandResult", it) }
        val http = Request.Builder()
            .url("https://panel.example/panel?action=device_sync_command")
            .header("Cache-Control", "no-cache")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val call = PanelHttpClient.controlCall(http)
        request = call
        call.enqueue(object : Callback {
            // A network failure is handled like a non-ok reply: a null reply leads to a retry
            // after RETRY_MS.
            override fun onFailure(call: Call, error: IOException) = onReply(call, seller, body.optJSONObject("commandResult"), null)

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status or a body that does not parse gives a null reply.
                val reply = response.use { value ->
                    if (!value.isSuccessful) return@use null
                    runCatching { JSONObject(value.body?.string().orEmpty()) }.getOrNull()
                }
                // The result is read back from the body that was sent, so the id compared later is
                // the one the panel actually received.
                onReply(call, seller, body.optJSONObject("commandResult"), reply)
            }
        })
    }

    private fun onReply(call: Call, seller: String, sentResult: JSONObject?, reply: JSONObject?) {
        // OkHttp calls back on its own threads, and posting here serializes the reply with all
        // other state changes.
        handler.post {
            if (request !== call) return@post
            request = null
            // This runs before the seller and ok checks, so polling goes on even when the reply is
            // thrown away: every 8 s after an ok reply and every 16 s otherwise.
            schedule(if (reply?.optBoolean("ok") == true) POLL_MS else RETRY_MS)
            if (SellerIdentityManager.code(app) != seller) return@post
            if (reply == null || !reply.optBoolean("ok")) return@post
            if (reply.optBoolean("commandResultAccepted")) {
                // The stored result is cleared only if it is still the one that was sent. For
                // example, if id A was sent and complete stored B meanwhile, the ids differ and B
                // stays for the next poll.
                if (savedResult(seller)?.optString("id") == sentResult?.optString("id")) {
                    settings.edit()
                        .remove(RESULT)
                        .remove(RESULT_OWNER)
                        .apply()
                }
            }
            if (reply.optBoolean("blocked")) {
                cancelCurrent()
                // This is true only when the device was not already blocked for this seller. Only
                // then is the block stored and transient state reset, so repeated blocked replies
                // just show the screen again.
                val ownerChanged = !isBlocked(app)
                if (ownerChanged) settings.edit().putString(BLOCKED_OWNER, seller).apply()
                foreground?.let(::showBlocked)
                if (ownerChanged) {
                    ContentPreloadManager.resetTransientStateForServerSwitch()
                    RemoteAccessManager.clearRevokedAccess(app)
                }
                return@post
            }
            // Only an explicit false value lifts a stored block and restarts at MainActivity. A
            // reply without the key leaves the block in place.
            if (reply.has("blocked") && isBlocked(app)) {
                settings.edit().remove(BLOCKED_OWNER).apply()
                val current = foreground ?: return@post
                openFreshTask(current, MainActivity::class.java)
                return@post
            }
            val current = foreground ?: return@post
            // No command starts on these screens, and a running command is not cancelled there
            // either.
            if (current is MainActivity || current is SellerCodeActivity || current is SellerBlockedActivity) return@post
            // An ok reply that carries no command cancels any command still running.
            val job = reply.optJSONObject("command") ?: run {
                cancelCurrent()
                return@post
            }
            val id = job.optString("id")
            // A blank id is ignored, and so is an id whose result is still waiting for acceptance,
            // so a repeated command is not run twice.
            if (id.isBlank() || id == savedResult(seller)?.optString("id")) return@post
            if (id == command?.id) {
                // Before preparation finishes, applyPrepared is still null and this does nothing.
                command?.applyPrepared?.invoke(job.optJSONObject("access"))
                return@post
            }
            cancelCurrent()
            // A different id replaces the running command.
            start(Command(id, seller), job.optJSONObject("access"))
        }
    }

    private fun start(job: Command, access: JSONObject?) {
        command = job
        updateHomeSyncNotice()
        // Without access the command runs a manual refresh, which gets no timeout. Its cancel goes
        // to currentRefresh.
        if (access == null) {
            job.cancel = currentRefresh::cancel
            currentRefresh.start(
                { stage -> reportProgress(job, null, stage) },
                { },
                { progress ->
                    reportProgress(job, progress.progress, progress.message)
                },
                { refresh ->
                    complete(
                        job,
                        when {
                            // A blocked seller maps to "blocked", and a revoked refresh or any
                            // failed item maps to "content". Otherwise null marks success.
                            refresh.sellerBlocked -> "blocked"
                            refresh.revoked || refresh.failed.isNotEmpty() -> "content"
                            else -> null
                        }
                    )
                }
            )
            return
        }
        val server = ServerRegistry.normalizeServerName(access.optString("server"))
        val user = access.optString("user")
        val pass = access.optString("pass")
        // Candidate URLs in order: the access url, then each dns entry, all normalized, then the
        // registered URLs of the server.
        val urls = buildList {
            add(access.optString("url"))
            access.optJSONArray("dns")?.let { dns ->
                for (i in 0 until dns.length()) add(dns.optString(i))
            }
        }.map(PanelConfigManager::normalizeUrl) +
            ServerRegistry.getServerUrls(app, server)
        val safeUrls = urls
            .filter { value ->
                value.startsWith("https://", true) ||
                    value.startsWith("http://", true)
            }
            .distinct()
        // Any missing field fails the command without touching the network.
        if (server.isBlank() || user.isBlank() || pass.isBlank() || safeUrls.isEmpty()) {
            complete(job, "invalid_access")
            return
        }
        // This fingerprint is taken before preparation. It is passed to activation and compared
        // with target to decide whether to reopen the home screen.
        val before = ActiveServerSession.accountFingerprint(app)
        val target = AccessHandoffPolicy.fingerprint(server, "", user, pass)
        // The timeout fires 90 s after start only if the job is still current. It also covers the
        // wait for the confirming poll, because complete removes it.
        val timeout = Runnable {
            if (command === job) {
                job.cancel?.invoke()
                complete(job, "timeout")
            }
        }
        job.timeout = timeout
        handler.postDelayed(timeout, COMMAND_TIMEOUT_MS)
        job.cancel = ContentPreloadManager.prepareRemoteCatalog(
            app,
            server,
            safeUrls,
            user,
            pass,
            { progress -> reportProgress(job, progress.progress, progress.message) },
            { dns, errors ->
                // Só continua se este comando ainda for o atual e o vendedor não tiver mudado.
                if (command !== job || isBlocked(app) ||
                    SellerIdentityManager.code(app) != job.seller
                ) return@prepareRemoteCatalog
                // Missing DNS data or any preparation error fails the command with "content".
                if (dns == null || errors.isNotEmpty()) {
                    complete(job, "content")
                } else {
                    // Progress 99 marks content that is ready and waiting for the panel to confirm
                    // it.
                    reportProgress(job, 99, "Confirmando a nova lista…")
                    job.applyPrepared = applyPrepared@{ prepared ->
                        if (prepared == null) {
                            complete(job, "invalid_access")
                        } else {
                            val preparedServer = prepared.optString("server")
                            val preparedUser = prepared.optString("user")
                            val preparedPass = prepared.optString("pass")
                            val preparedUrl = prepared.optString("url")
                            // A mensagem pode ter sido substituída enquanto o conteúdo baixava.
                            // Nesse caso o comando é reiniciado com o novo acesso.
                            val expectedUrl = access.optString("url")
                            if (preparedServer != access.optString("server") ||
                                preparedUser != user ||
                                preparedPass != pass ||
                                preparedUrl != expectedUrl
                            ) {
                                // The restart keeps the id and seller but uses a new Command, so
                                // callbacks from the old preparation fail their identity checks.
                                cancelCurrent()
                                start(Command(job.id, job.seller), prepared)
                                return@applyPrepared
                            }
                            val applied = ActiveServerSession.activatePreparedAccess(
                                app,
                                before,
                                prepared,
                                server,
                                dns,
                                user,
                                pass
                            )
                            // A false result from activation is recorded as "access_changed".
                            if (!applied) {
                                complete(job, "access_changed")
                            } else {
                                // The result is stored before the home screen is reopened.
                                complete(job, null)
                                // A tela é reaberta somente quando a conta realmente mudou.
                                foreground?.takeIf { before != target }
                                    ?.let {
                                        openFreshTask(
                                            it,
                                            UltimateHomeActivity::class.java,
                                            contentPrepared = true
                                        )
                                    }
                            }
                        }
                    }
                    // Polls at once to fetch the confirmation instead of waiting POLL_MS.
                    schedule(0L)
                }
            }
        )
    }

    /**
     * The identity check means only the first outcome for a job is recorded. Later timeout or
     * prepare callbacks return here.
     */
    private fun complete(job: Command, error: String?) {
        if (command !== job) return
        job.timeout?.let(handler::removeCallbacks)
        command = null
        updateHomeSyncNotice()
        // If the seller changed, the command is cleared but no result is stored for the new
        // seller.
        if (SellerIdentityManager.code(app) != job.seller) return
        // For example, a timeout stores {"id":"42","status":"failed","code":"timeout"}. A success
        // stores status "applied" with no code.
        val result = JSONObject().put("id", job.id).put("status", if (error == null) "applied" else "failed")
        if (error != null) result.put("code", error)
        settings.edit()
            .putString(RESULT_OWNER, job.seller)
            .putString(RESULT, result.toString())
            .apply()
        // Polls at once so the panel gets the result promptly.
        schedule(0L)
    }

    private fun cancelCurrent() {
        val job = command ?: return
        // Clearing the command before invoking cancel means any callback that cancel triggers no
        // longer sees its job as current. A cancelled command stores no result.
        command = null
        updateHomeSyncNotice()
        job.timeout?.let(handler::removeCallbacks)
        job.cancel?.invoke()
    }

    private fun savedResult(seller: String): JSONObject? {
        // A result owned by another seller is not visible. Missing or malformed stored text gives
        // null.
        if (settings.getString(RESULT_OWNER, null) != seller) return null
        return runCatching { JSONObject(settings.getString(RESULT, null).orEmpty()) }.getOrNull()
    }

    companion object {
        private const val DEVICE_PREFS = "garbevan_device"
        private const val RESULT = "remote_command_result"
        private const val RESULT_OWNER = "remote_command_result_seller"
        private const val BLOCKED_OWNER = "remote_blocked_seller"
        private const val POLL_MS = 8_000L
        private const val RETRY_MS = 16_000L
        private const val COMMAND_TIMEOUT_MS = 90_000L

        fun isBlocked(context: Context): Boolean {
            val seller = SellerIdentityManager.code(context)
            // The block applies only to the seller it was stored for. An empty seller code is
            // never blocked.
            return seller.isNotEmpty() && context.getSharedPreferences(DEVICE_PREFS, 0)
                .getString(BLOCKED_OWNER, null) == seller
        }

        fun showBlocked(activity: Activity) {
            if (activity is SellerBlockedActivity ||
                activity.isFinishing ||
                activity.isDestroyed
            ) return
            // Showing the screen also stores the block for the current seller, so later resumes
            // keep sending the user back here.
            activity.getSharedPreferences(DEVICE_PREFS, 0)
                .edit()
                .putString(BLOCKED_OWNER, SellerIdentityManager.code(activity))
                .apply()
            openFreshTask(activity, SellerBlockedActivity::class.java)
        }

        fun openFreshTask(
            activity: Activity,
            target: Class<out Activity>,
            contentPrepared: Boolean = false
        ) {
            activity.startActivity(Intent(activity, target).apply {
                // CLEAR_TASK with NEW_TASK replaces the whole task, so the target becomes the only
                // activity and back cannot return to earlier screens.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                if (contentPrepared) {
                    putExtra("garbevan.home_content_prepared", true)
                }
            })
        }
    }
}
