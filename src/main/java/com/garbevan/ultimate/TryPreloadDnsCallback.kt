/*
 * Handles the login reply from one DNS entry in the preload's fallback sequence. An authenticated
 * reply moves on to verifying that this DNS serves content. A rejection or failure tries the next
 * index. Both paths pass dnsIndex + 1, so content verification resumes from the following entry if
 * this one turns out empty.
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TryPreloadDnsCallback(
    private val context: Context, private val api: XtreamApi, private val login: ContentPreloadManager.LoginData,
    private val baseUrl: String, private val showProgress: Boolean, private val refreshExisting: Boolean, private val dnsIndex: Int,
) : Callback<LoginResponse> {
    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        // Only a successful HTTP reply whose body reports user_info.auth equal to 1 counts; a null
        // body or null user_info fails the check.
        val ok = response.isSuccessful && response.body()?.user_info?.auth == 1

        if (ok) {
            ContentPreloadManager.verifyDnsContent(
                context,
                api,
                login,
                baseUrl,
                showProgress,
                refreshExisting,
                dnsIndex + 1
            )
        } else {
            // Not authenticated on this DNS; move on to the next one.
            ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, dnsIndex + 1)
        }
    }

    /**
     * A transport or conversion failure is handled like a rejected login and falls through to the
     * next DNS index.
     */
    override fun onFailure(call: Call<LoginResponse>, t: Throwable) =
        ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, dnsIndex + 1)
}
