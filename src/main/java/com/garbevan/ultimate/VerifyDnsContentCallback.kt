/*
 * Confirms that a DNS which accepted the login actually serves content before adopting it.
 * Categories are checked first. Only if they are non-empty are live streams requested. When both
 * lists are non-empty, the DNS is saved as active and the preload continues with both lists
 * already in hand. Any empty reply or failure falls back to tryPreloadDns at nextDnsIndex. A
 * stream reply that arrives after this login stopped being the latest preload is discarded.
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VerifyDnsContentCallback(
    private val context: Context, private val login: ContentPreloadManager.LoginData, private val showProgress: Boolean,
    private val refreshExisting: Boolean, private val nextDnsIndex: Int, private val api: XtreamApi, private val baseUrl: String,
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        // A null body is treated as an empty list, so a successful reply with no body still falls
        // back.
        val hasCategories = response.isSuccessful && !response.body().orEmpty().isEmpty()
        if (!hasCategories) {
            ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
        } else api.getLiveStreams(login.username, login.password, "0").enqueue(object : Callback<List<LiveChannel>> {
            override fun onResponse(call: Call<List<LiveChannel>>, streamResponse: Response<List<LiveChannel>>) {
                // Staleness is checked only once the stream reply arrives, so an outdated login
                // never saves its DNS or starts a preload.
                if (!ContentPreloadManager.isLatestPreload(login)) {
                    ContentPreloadManager.discardObsoletePreload(login)
                    return
                }
                // As with categories, a null or empty stream body means this DNS is skipped.
                val hasLive = streamResponse.isSuccessful && !streamResponse.body().orEmpty().isEmpty()
                if (hasLive) {
                    // This DNS serves both categories and streams, so it becomes the active one.
                    val verifiedLogin = login.copy(baseUrl = baseUrl)
                    // The copy carries this verified baseUrl, so the saved active DNS and the
                    // preload both target this server, not the login's previous base URL.
                    ContentPreloadManager.saveActiveDns(context, verifiedLogin)
                    ContentPreloadManager.preloadWithApi(
                        context, api, verifiedLogin, showProgress, refreshExisting,
                        response.body().orEmpty(),
                        streamResponse.body().orEmpty(),
                    )
                } else ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
            }

            // A failed stream request skips this DNS just like an empty stream list.
            override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) =
                ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
        })
    }

    /**
     * A failed category request moves on to nextDnsIndex without requesting streams.
     */
    override fun onFailure(call: Call<List<Category>>, t: Throwable) =
        ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
}
