/*
 * Talks to a remote renewal endpoint over JSON POST requests to list renewal plans, open a Pix
 * payment request, poll its status and cancel it, turning each reply into Plan, Payment or Info
 * values. The four network operations go through authorizedRequest, which reuses or creates a
 * session token kept in private SharedPreferences and retries once when the server reports the
 * session as missing or expired. Results reach callers through callbacks run on the OkHttp
 * callback thread. Each parsed payment is cached under keys tied to the current server, user and
 * seller code, so hasAwaitingConfirmation and the cached getters need no request, and any returned
 * expiration is copied into the login preferences.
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

/**
 * Holds only the Context; all state lives in SharedPreferences, so separate instances share the
 * same session and cached payment values.
 */
class PixRenewalManager(private val context: Context) {
    /**
     * One purchasable plan. loadInfo keeps plans in reply order, so order is carried but not
     * applied here.
     */
    data class Plan(
        val id: String,
        val name: String,
        val durationLabel: String,
        val amount: String,
        val regularAmount: String,
        val recommended: Boolean,
        val promotion: Boolean,
        val promotionText: String,
        val order: Int,
    )

    /**
     * One renewal payment request as returned by start, status, cancel or the latestRequest field
     * of info; paymentFromJson trims every string and lowercases statusCode.
     */
    data class Payment(
        val requestId: String,
        val planId: String,
        val planName: String,
        val durationLabel: String,
        val amount: String,
        val pixKey: String,
        val pixKeyType: String,
        val pixPayload: String,
        val receiverName: String,
        val whatsappUrl: String,
        val statusCode: String,
        val status: String,
        val message: String,
        val expiration: String,
        val expiresAt: String,
    ) {
        /**
         * True for "pending" and "confirmed"; cachePayment uses it to decide whether to keep the
         * pending attempt id. A reply without statusCode defaults to "pending", so it counts as
         * awaiting and cancelable.
         */
        val isAwaitingConfirmation: Boolean
            get() = statusCode == "pending" || statusCode == "confirmed"

        val isCancelable: Boolean
            get() = statusCode == "pending"

        val isCompleted: Boolean
            get() = statusCode == "completed"
    }

    /**
     * latestPayment is null when the info reply has no latestRequest object.
     */
    data class Info(
        val available: Boolean,
        val plans: List<Plan>,
        val expiration: String,
        val status: String,
        val message: String,
        val latestPayment: Payment?,
    )

    /**
     * Holds the session token, its expiry and owning account, plus per-account payment cache keys
     * built with accountSuffix.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadInfo(onResult: (Result<Info>) -> Unit) {
        authorizedRequest(OP_INFO, JSONObject(), retrySession = true) { response ->
            onResult(response.mapCatching { json ->
                val plans = mutableListOf<Plan>()
                // A missing plans array yields an empty list; entries that are not objects or have
                // a blank id are skipped, e.g. [{"id":" "},{"id":"m1"}] gives one plan.
                val plansJson = json.optJSONArray("plans")
                if (plansJson != null) {
                    for (index in 0 until plansJson.length()) {
                        val plan = plansJson.optJSONObject(index) ?: continue
                        val id = plan.optString("id", "").trim()
                        if (id.isBlank()) continue
                        // regularAmount falls back to the plan's own amount, and order to 999,
                        // when absent.
                        plans.add(
                            Plan(
                                id = id,
                                name = plan.optString("name", "Plano").trim(),
                                durationLabel = plan.optString("durationLabel", "").trim(),
                                amount = plan.optString("amount", "0,00").trim(),
                                regularAmount = plan.optString("regularAmount", plan.optString("amount", "0,00")).trim(),
                                recommended = plan.optBoolean("recommended", false),
                                promotion = plan.optBoolean("promotion", false),
                                promotionText = plan.optString("promotionText", "").trim(),
                                order = plan.optInt("order", 999),
                            )
                        )
                    }
                }
                // The info reply also refreshes the cached status and pending attempt id when it
                // carries a latest request.
                val latestPayment = json.optJSONObject("latestRequest")?.let { paymentFromJson(it) }
                latestPayment?.let { cachePayment(it) }
                // message defaults to UNAVAILABLE_MESSAGE; the expiration is written to the login
                // preferences before the Info reaches the callback.
                Info(
                    available = json.optBoolean("available", false),
                    plans = plans,
                    expiration = json.optString("expiration", "").trim(),
                    status = json.optString("status", "").trim(),
                    message = json.optString("message", UNAVAILABLE_MESSAGE).trim(),
                    latestPayment = latestPayment,
                ).also { info ->
                    updateExpiration(info.expiration)
                    Log.i(TAG, "Pix renewal loaded: available=${info.available}, plans=${info.plans.size}")
                }
            })
        }
    }

    fun start(planId: String, onResult: (Result<Payment>) -> Unit) {
        authorizedRequest(OP_START, JSONObject().put("planId", planId), retrySession = true) { response ->
            onResult(response.mapCatching { json ->
                paymentFromJson(json).apply {
                    // A reply without an id or Pix payload cannot be paid or tracked, so it turns
                    // into a failure through mapCatching and nothing is cached.
                    if (requestId.isBlank() || pixPayload.isBlank()) {
                        throw IOException(UNAVAILABLE_MESSAGE)
                    }
                    cachePayment(this)
                    Log.i(TAG, "Pix renewal request created")
                }
            })
        }
    }

    fun checkStatus(onResult: (Result<Payment>) -> Unit) {
        // Sends the cached pending attempt id, which is blank when nothing is awaiting
        // confirmation; the reply decides the outcome.
        authorizedRequest(OP_STATUS, JSONObject().put("attemptId", pendingAttemptId()), retrySession = true) { response ->
            onResult(response.mapCatching { json ->
                paymentFromJson(json).also { payment ->
                    cachePayment(payment)
                    // Unlike cancel, status replies also update the stored expiration; blank or
                    // "--" values are ignored there.
                    updateExpiration(payment.expiration)
                    Log.i(TAG, "Pix renewal status: ${payment.statusCode}")
                }
            })
        }
    }

    fun cancel(requestId: String, onResult: (Result<Payment>) -> Unit) {
        // A blank id fails at once on the caller's thread, with no request sent.
        if (requestId.isBlank()) {
            onResult(Result.failure(IOException("Solicitação de pagamento inválida.")))
            return
        }
        authorizedRequest(OP_CANCEL, JSONObject().put("attemptId", requestId), retrySession = true) { response ->
            onResult(response.mapCatching { json ->
                paymentFromJson(json).also { payment ->
                    cachePayment(payment)
                    Log.i(TAG, "Pix renewal request canceled")
                }
            })
        }
    }

    /**
     * Reads only the cache, so it reflects the last reply seen for the current account rather than
     * live server state.
     */
    fun hasAwaitingConfirmation(): Boolean =
        pendingAttemptId().isNotBlank() && cachedStatusCode() in setOf("pending", "confirmed")

    fun cachedStatusCode(): String = prefs.getString(statusKey(), "") ?: ""

    fun cachedStatusMessage(): String = prefs.getString(messageKey(), "") ?: ""

    /**
     * requestId falls back to attemptId; statusCode defaults to "pending" and is lowercased, e.g.
     * " Completed " becomes "completed".
     */
    private fun paymentFromJson(json: JSONObject): Payment =
        Payment(
            requestId = json.optString("requestId", json.optString("attemptId", "")).trim(),
            planId = json.optString("planId", "").trim(),
            planName = json.optString("planName", "").trim(),
            durationLabel = json.optString("durationLabel", "").trim(),
            amount = json.optString("amount", "").trim(),
            pixKey = json.optString("pixKey", "").trim(),
            pixKeyType = json.optString("pixKeyType", "").trim(),
            pixPayload = json.optString("pixPayload", "").trim(),
            receiverName = json.optString("receiverName", "").trim(),
            whatsappUrl = json.optString("whatsappUrl", "").trim(),
            statusCode = json.optString("statusCode", "pending").trim().lowercase(),
            status = json.optString("status", "Aguardando confirmação").trim(),
            message = json.optString("message", PENDING_MESSAGE).trim(),
            expiration = json.optString("expiration", "").trim(),
            expiresAt = json.optString("expiresAt", "").trim(),
        )

    private fun cachePayment(payment: Payment) {
        prefs.edit().apply {
            putString(statusKey(), payment.statusCode)
            putString(messageKey(), payment.message)
            putString(planKey(), payment.planName)
            putString(amountKey(), payment.amount)
            // Keeps the pending id while awaiting and removes it otherwise; an awaiting reply with
            // a blank requestId leaves any stored id unchanged.
            if (payment.requestId.isNotBlank() && payment.isAwaitingConfirmation) {
                putString(pendingAttemptKey(), payment.requestId)
            } else if (!payment.isAwaitingConfirmation) {
                remove(pendingAttemptKey())
            }
            // apply updates the in-memory values at once and writes to disk in the background, so
            // the cached getters see the new values immediately.
            apply()
        }
    }

    private fun updateExpiration(expiration: String) {
        // Blank and "--" count as no expiration, leaving the stored values untouched.
        if (expiration.isBlank() || expiration == "--") return
        val loginPrefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(loginPrefs.getString("server", "") ?: "")
        // Writes a general key and a server-prefixed one, e.g. server "s1" gives "s1_expire"; the
        // prefixed key is skipped when no server is stored.
        loginPrefs.edit().apply {
            putString("account_expire", expiration)
            if (server.isNotBlank()) {
                putString("${server}_expire", expiration)
            }
            apply()
        }
    }

    /**
     * retrySession limits recovery to one new session per call: both the create-then-retry path
     * and the session-error retry pass false, so a second session error comes back as a plain
     * failure.
     */
    private fun authorizedRequest(
        operation: String,
        payload: JSONObject,
        retrySession: Boolean,
        onResult: (Result<JSONObject>) -> Unit,
    ) {
        val token = validSessionToken()
        // With no usable token a session is created first, and the nested call then picks up the
        // token createSession stored.
        if (token.isBlank()) {
            createSession { sessionResult ->
                sessionResult.fold(
                    onSuccess = { authorizedRequest(operation, payload, retrySession = false, onResult = onResult) },
                    onFailure = { onResult(Result.failure(it)) },
                )
            }
            return
        }

        // The payload is changed in place, so the caller's JSONObject gains operation and
        // sessionToken.
        payload.put("operation", operation).put("sessionToken", token)
        execute(payload) { result ->
            val json = result.getOrNull()
            val errorCode = json?.optString("errorCode", "").orEmpty()
            // The server rejected the session: drop it and retry once with a fresh one.
            if (retrySession && errorCode in setOf("SESSION_REQUIRED", "SESSION_EXPIRED")) {
                clearSession()
                // Copies the payload without the stale token; clearSession makes validSessionToken
                // return blank, so the nested call goes through createSession.
                val retryPayload = JSONObject(payload.toString()).apply { remove("sessionToken") }
                authorizedRequest(operation, retryPayload, retrySession = false, onResult = onResult)
                return@execute
            }

            // A transport failure leaves json null and errorCode empty, so it skips the session
            // check and lands here. Replies lacking ok:true fail with the server's error text or
            // UNAVAILABLE_MESSAGE.
            if (result.isFailure) {
                onResult(result)
            } else if (json == null || !json.optBoolean("ok", false)) {
                onResult(Result.failure(IOException(json?.optString("error", UNAVAILABLE_MESSAGE) ?: UNAVAILABLE_MESSAGE)))
            } else {
                onResult(Result.success(json))
            }
        }
    }

    /**
     * Uses the stored login credentials for the current server; any missing piece fails without a
     * request.
     */
    private fun createSession(onResult: (Result<String>) -> Unit) {
        val loginPrefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(loginPrefs.getString("server", "") ?: "")
        val username = loginPrefs.getString("${server}_user", "") ?: ""
        val password = loginPrefs.getString("${server}_pass", "") ?: ""
        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
            return
        }

        // The body starts from what SellerIdentityManager.addTo returns, then gets the operation
        // and credentials.
        val payload = SellerIdentityManager.addTo(JSONObject(), context)
            .put("operation", OP_SESSION)
            .put("server", server)
            .put("user", username)
            .put("password", password)
        execute(payload) { response ->
            val json = response.getOrNull()
            if (response.isFailure || json == null || !json.optBoolean("ok", false)) {
                onResult(Result.failure(IOException(json?.optString("error", UNAVAILABLE_MESSAGE) ?: UNAVAILABLE_MESSAGE)))
                return@execute
            }
            val sessionToken = json.optString("sessionToken", "").trim()
            if (sessionToken.isBlank()) {
                onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
                return@execute
            }
            // Lifetime is clamped to 60..3600 seconds, 1800 when absent; e.g. expiresIn 7200
            // stores now + 3,600,000 ms, and 10 stores now + 60,000 ms.
            val expiresIn = json.optLong("expiresIn", 1800L).coerceIn(60L, 3600L)
            // The account key is stored with the token so that after a switch of server, user or
            // seller code validSessionToken rejects it.
            prefs.edit()
                .putString(KEY_SESSION_TOKEN, sessionToken)
                .putLong(KEY_SESSION_EXPIRES, System.currentTimeMillis() + expiresIn * 1000L)
                .putString(KEY_SESSION_ACCOUNT, accountKey())
                .apply()
            onResult(Result.success(sessionToken))
        }
    }

    private fun execute(payload: JSONObject, onResult: (Result<JSONObject>) -> Unit) {
        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        // The t timestamp and no-cache headers make each request distinct so no cache serves a
        // stored reply.
        val request = Request.Builder()
            .url("https://renewal.example/panel?action=renewal_checkout&t=${System.currentTimeMillis()}")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(body)
            .build()
        // enqueue returns at once; both callbacks run on an OkHttp background thread, and network
        // errors reach callers only as UNAVAILABLE_MESSAGE.
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Pix renewal API unavailable")
                onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The HTTP status is not checked: any body that parses as a JSON object
                    // succeeds, while an empty or non-JSON body becomes UNAVAILABLE_MESSAGE.
                    val result = runCatching { JSONObject(it.body?.string().orEmpty()) }
                    if (result.isFailure) onResult(Result.failure(IOException(UNAVAILABLE_MESSAGE)))
                    else onResult(Result.success(result.getOrThrow()))
                }
            }
        })
    }

    private fun validSessionToken(): String {
        // Tokens about to expire within 5 seconds are treated as already expired.
        val expiresAt = prefs.getLong(KEY_SESSION_EXPIRES, 0L)
        if (expiresAt <= System.currentTimeMillis() + 5_000L) return ""
        // With nothing stored expiresAt is 0 and fails the check above; a token saved for a
        // different server, user or seller code is also ignored.
        if (prefs.getString(KEY_SESSION_ACCOUNT, "") != accountKey()) return ""
        return prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
    }

    private fun clearSession() {
        prefs.edit().remove(KEY_SESSION_TOKEN).remove(KEY_SESSION_EXPIRES).remove(KEY_SESSION_ACCOUNT).apply()
    }

    /**
     * Combines server, user and seller code; the password is not part of it.
     */
    private fun accountKey(): String {
        val loginPrefs = context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(loginPrefs.getString("server", "") ?: "")
        val user = loginPrefs.getString("${server}_user", "") ?: ""
        return "$server|$user|${SellerIdentityManager.code(context)}"
    }

    /**
     * Every cache key gets this suffix, so each account reads and writes its own set of cached
     * payment values.
     */
    private fun accountSuffix(): String = accountKey().hashCode().toString()

    private fun pendingAttemptKey(): String = "pending_attempt_${accountSuffix()}"

    private fun pendingAttemptId(): String = prefs.getString(pendingAttemptKey(), "") ?: ""

    private fun statusKey(): String = "status_${accountSuffix()}"

    private fun messageKey(): String = "message_${accountSuffix()}"

    private fun planKey(): String = "plan_${accountSuffix()}"

    private fun amountKey(): String = "amount_${accountSuffix()}"

    /**
     * OP_ values are sent as the operation field of each request body.
     */
    companion object {
        private const val PREFS_NAME = "garbevan_pix_renewal"
        private const val OP_SESSION = "account_renewal_session"
        private const val OP_INFO = "account_renewal"
        private const val OP_START = "account_renewal_pix_start"
        private const val OP_STATUS = "account_renewal_status"
        private const val OP_CANCEL = "account_renewal_cancel"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_SESSION_EXPIRES = "session_expires"
        private const val KEY_SESSION_ACCOUNT = "session_account"
        const val PENDING_MESSAGE = "Seu pagamento foi informado. Envie o comprovante pelo WhatsApp para concluirmos a confirmação."
        const val UNAVAILABLE_MESSAGE = "Renovação por Pix indisponível no momento. Entre em contato com o suporte."
        private const val TAG = "GarbevanPix"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Removes the same three session keys as clearSession without needing an instance; cached
         * payment values and the pending id stay.
         */
        fun invalidateSessionForCredentialChange(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_SESSION_TOKEN)
                .remove(KEY_SESSION_EXPIRES)
                .remove(KEY_SESSION_ACCOUNT)
                .apply()
        }
    }
}
