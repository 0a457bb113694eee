/*
 * Posts a JSON body carrying the seller identity to the banner feed URL, with a timestamp
 * parameter and no-cache headers. The call is returned after being enqueued, so the caller can
 * cancel it.
 */
package com.garbevan.ultimate.banner

import android.content.Context
import com.garbevan.ultimate.PanelHttpClient
import com.garbevan.ultimate.SellerIdentityManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BannerApiService(private val context: Context) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun request(callback: Callback): Call {
        val payload = SellerIdentityManager.addTo(JSONObject(), context)
        val request = Request.Builder()
            // Timestamp query parameter keeps intermediaries from serving a stale feed
            .url(BannerConfig.feedUrl() + "&t=" + System.currentTimeMillis())
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // OkHttp runs the callback on a background thread, not on the main thread.
        return PanelHttpClient.client.newCall(request).also { it.enqueue(callback) }
    }
}
