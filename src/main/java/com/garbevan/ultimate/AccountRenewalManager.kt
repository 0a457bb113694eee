/*
 * Runs an online account-renewal flow against a panel endpoint, where each operation posts a JSON
 * payload carrying a short-lived session token. The token comes from posting the server, user and
 * password stored in the login preferences. The session and the pending checkout attempt id are
 * kept in a private preferences file and tied to the current server, user and seller code. Callers
 * load info, start a checkout (which records the attempt id), then poll status with that id until
 * it is confirmed. Confirmation clears the id, and a reported expiration is copied into the login
 * preferences. Results come back through callbacks, mostly on OkHttp's callback threads.
 */
package com.garbevan.ultimate

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class AccountRenewalManager(private val context: Context) {
    /**
     * Mirrors the info response; any missing key becomes false or an empty string, except message,
     * which falls back to the generic unavailable text.
     */
    data class RenewalInfo(
        val available: Boolean,
        val plan: String,
        val server: String,
        val expiration: String,
        val amount: String,
        val status: String,
        val pendingAttemptId: String,
        val message: String
    )
    data class RenewalStart(
        val checkoutUrl: String,
        val attemptId: String,
        val expiration: String,
        val status: String,
        val message: String
    )
    data class RenewalStatus(
        val confirmed: Boolean,
        val expiration: String,
        val status: String,
        val message: String
    )

    /**
     * Holds the session token, its expiry as epoch milliseconds, the account key that owns it, and
     * one pending attempt id per account key.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * True while the current account has a stored attempt, set by start or by info and cleared
     * only by a confirmed status.
     */
    fun hasPendingAttempt(): Boolean = pendingAttemptId().isNotBlank()

    fun loadInfo(onResult: (Result<RenewalInfo>) -> Unit) {
        authorizedRequest(OP_INFO, JSONObject(), true) { result ->
            onResult(result.map { response ->
                val info = RenewalInfo(
                    available = response.optBoolean("available", false),
                    plan = response.optString("plan", ""),
                    server = response.optString("server", ""),
                    expiration = response.optString("expiration", ""),
                    amount = response.optString("amount", ""),
                    status = response.optString("status", ""),
                    pendingAttemptId = response.optString("pendingAttemptId", ""),
                    message = response.optString("message", UNAVAILABLE_MESSAGE)
                )
                // A blank id from the server leaves any already stored attempt untouched; only a
                // non-blank id overwrites it.
                if (info.pendingAttemptId.isNotBlank()) savePendingAttempt(info.pendingAttemptId)
                Log.i(TAG, "Renewal availability loaded: ${info.available}")
                info
            })
        }
    }

    fun start(onResult: (Result<RenewalStart>) -> Unit) {
        authorizedRequest(OP_START, JSONObject(), true) { result ->
            onResult(result.mapCatching { response ->
                val checkoutUrl = response.optString("checkoutUrl", "").trim()
                val attemptId = response.optString("attemptId", "").trim()
                if (!checkoutUrl.startsWith("https://", true) && !checkoutUrl.startsWith("http://", true)) throw IOException(UNAVAILABLE_MESSAGE)
                if (attemptId.isBlank()) throw IOException(UNAVAILABLE_MESSAGE)
                // Saved before the caller sees the result, so checkStatus can poll this attempt
                // even if the result is dropped.
                savePendingAttempt(attemptId)
                Log.i(TAG, "Renewal checkout started")
                RenewalStart(
                    checkoutUrl = checkoutUrl,
                    attemptId = attemptId,
                    expiration = response.optString("expiration", ""),
                    status = response.optString("status", "Aguardando pagamento"),
                    message = response.optString("message", "Checkout pronto.")
                )
            })
        }
    }

    fun checkStatus(onResult: (Result<RenewalStatus>) -> Unit) {
        // With no stored attempt this sends an empty attemptId and leaves the server to answer.
        val payload = JSONObject().put("attemptId", pendingAttemptId())
        authorizedRequest(OP_STATUS, payload, true) { result ->
            onResult(result.map { response ->
                val status = RenewalStatus(
                    confirmed = response.optBoolean("confirmed", false),
                    expiration = response.optString("expiration", ""),
                    status = response.optString("status", "Aguardando pagamento"),
                    message = response.optString("message", PENDING_MESSAGE)
                )
                // The expiration is copied into the login preferences whenever it is present, even
                // if the payment is not yet confirmed.
                if (status.expiration.isNotBlank()) context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).edit().putString("account_expire", status.expiration).apply()
                // Unconfirmed attempts stay stored, so repeated calls keep polling the same id.
                if (status.confirmed) clearPendingAttempt()
                Log.i(TAG, "Renewal status checked: ${status.status}")
                status
            })
        }
    }

    /**
     * Only the first call passes retrySession true, and every recursive call passes false, so at
     * most one session rejection is retried. A request that first had to create a session is not
     * retried if that new session is rejected.
     */
    private fun authorizedRequest(operation: String, payload: JSONObject, retrySession: Boolean, onResult: (Result<JSONObject>) -> Unit) {
        val token = validSessionToken()
        if (token.isBlank()) {
            // With no usable token, a session is created first and the operation is then re-run,
            // this time reading the freshly stored token.
            createSession { session ->
                if (session.isSuccess) authorizedRequest(operation, payload, false, onResult)
                else onResult(Result.failure(session.exceptionOrNull()!!))
            }
            return
        }
        // Both keys are written into the caller's payload object itself.
        payload.put("operation", operation)
        payload.put("sessionToken", token)
        execute(payload) { result ->
            val response = result.getOrNull()
            // The code is empty when the transport or parsing failed, because response is then
            // null.
            val code = response?.optString("errorCode", "").orEmpty()
            // A rejected session is dropped and the request is retried once with a fresh one
            if (retrySession && code in setOf("SESSION_REQUIRED", "SESSION_EXPIRED")) {
                clearSession()
                // Copying through a string keeps the retry independent of the first payload.
                // Because clearSession has run, the recursive call finds no valid token and
                // creates a new session.
                val retry = JSONObject(payload.toString())
                retry.remove("sessionToken")
                authorizedRequest(operation, retry, false, onResult)
            } else if (result.isFailure) {
                onResult(result)
            } else if (response == null || !response.optBoolean("ok", false)) {
                // A reply without ok true fails with the server's error text when present, e.g.
                // {"ok":false,"error":"X"} yields "X".
                onResult(Result.failure(IOException(response?.optString("error", UNAVAILABLE_MESSAGE) ?: UNAVAILABLE_MESSAGE)))
            } else {
                onResult(Result.success(response))
            }
        }
    }

    /**
     * Reads the login preferences and normalizes the server name. It looks up the user and
     * password under keys prefixed by that name, e.g. "<server>_user".
     */
    private fun createSession(onResult: (Result<String>) -> Unit) {
        val stored = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(stored.getString("server", "").orEmpty())
        val user = stored.getString("${server}_user", "").orEmpty()
        val pass = stored.getString("${server}_pass", "").orEmpty()
        if (server.isBlank() || user.isBlank() || pass.isBlank()) {
            // This failure is delivered synchronously on the caller's thread, without a network
            // call.
            onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
            return
        }
        execute(SellerIdentityManager.addTo(JSONObject(), context)
            .put("operation", OP_SESSION)
            .put("server", server)
            .put("user", user)
            .put("password", pass)
        ) { result ->
            val response = result.getOrNull()
            if (!result.isSuccess || response == null || !response.optBoolean("ok", false)) {
                onResult(Result.failure(IOException(response?.optString("error", UNAVAILABLE_MESSAGE) ?: UNAVAILABLE_MESSAGE)))
                return@execute
            }
            val token = response.optString("sessionToken", "").trim()
            if (token.isBlank()) {
                onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
                return@execute
            }
            // expiresIn is read as seconds, defaults to 1800 and is clamped to 60..3600. For
            // example, 7200 becomes 3600, so the expiry is stored as now + 3,600,000 ms.
            val expires = response.optLong("expiresIn", 1800L).coerceIn(60L, 3600L)
            prefs.edit()
                .putString(KEY_SESSION_TOKEN, token)
                .putLong(KEY_SESSION_EXPIRES, System.currentTimeMillis() + expires * 1000L)
                .putString(KEY_SESSION_ACCOUNT, accountKey())
                .apply()
            Log.i(TAG, "Renewal session created")
            onResult(Result.success(token))
        }
    }

    /**
     * A timestamp query parameter and no-cache headers keep each post from being answered by a
     * cache. The HTTP status is not checked, so any body that parses as JSON counts as success
     * here, and ok is judged by the caller.
     */
    private fun execute(payload: JSONObject, onResult: (Result<JSONObject>) -> Unit) {
        val request = Request.Builder()
            .url("https://panel.example/panel?action=renewal_checkout&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                Log.w(TAG, "Renewal API unavailable")
                // The original transport error is discarded; callers only ever see the generic
                // message.
                onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { res ->
                    val body = res.body?.string()
                    // A null body becomes an empty string, which JSONObject rejects, so it ends as
                    // a failure.
                    val parsed = runCatching { JSONObject(body ?: "") }
                    if (parsed.isSuccess) onResult(Result.success(parsed.getOrThrow())) else onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
                }
            }
        })
    }

    // A stored token counts only if it outlives the next few seconds and belongs to the current account
    private fun validSessionToken(): String {
        // A missing expiry reads as 0 and is treated as expired. A token expiring within 5
        // seconds, e.g. at now + 4,000 ms, is also treated as expired.
        val expires = prefs.getLong(KEY_SESSION_EXPIRES, 0L)
        if (expires <= System.currentTimeMillis() + 5_000L) return ""
        if (prefs.getString(KEY_SESSION_ACCOUNT, "").orEmpty() != accountKey()) return ""
        return prefs.getString(KEY_SESSION_TOKEN, "").orEmpty()
    }

    private fun clearSession() {
        // Only the session keys are removed; pending attempts survive a session reset.
        prefs.edit().remove(KEY_SESSION_TOKEN).remove(KEY_SESSION_EXPIRES).remove(KEY_SESSION_ACCOUNT).apply()
    }

    private fun pendingAttemptId(): String = prefs.getString(pendingAttemptKey(), "").orEmpty()
    private fun savePendingAttempt(value: String) {
        prefs.edit().putString(pendingAttemptKey(), value).apply()
    }
    private fun clearPendingAttempt() {
        prefs.edit().remove(pendingAttemptKey()).apply()
    }
    /**
     * Built from the same login preferences as createSession plus the seller code, as
     * "server|user|seller".
     */
    private fun accountKey(): String {
        val stored = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(stored.getString("server", "").orEmpty())
        val user = stored.getString("${server}_user", "").orEmpty()
        val seller = SellerIdentityManager.code(context)
        return "$server|$user|$seller"
    }
    /**
     * Uses String.hashCode of the account key, which may be negative, e.g. "pending_attempt_-123".
     */
    private fun pendingAttemptKey(): String = "${KEY_PENDING_ATTEMPT_PREFIX}_${accountKey().hashCode()}"

    companion object {
        private const val TAG = "GarbevanRenewal"
        private const val PREFS_NAME = "garbevan_renewal"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_SESSION_EXPIRES = "session_expires"
        private const val KEY_SESSION_ACCOUNT = "session_account"
        private const val KEY_PENDING_ATTEMPT_PREFIX = "pending_attempt"
        private const val OP_SESSION = "account_renewal_session"
        private const val OP_INFO = "account_renewal"
        private const val OP_START = "account_renewal_start"
        private const val OP_STATUS = "account_renewal_status"
        /**
         * Public, and used for every failure that has no server-provided error text.
         */
        const val UNAVAILABLE_MESSAGE = "Renovacao online indisponivel no momento. Entre em contato com o suporte."
        const val PENDING_MESSAGE = "Pagamento ainda não confirmado. Aguarde alguns instantes e tente novamente."
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
