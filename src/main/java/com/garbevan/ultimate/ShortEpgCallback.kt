/*
 * Applies a short EPG response for one channel to the activity, ignoring it whenever
 * epgRequestToken has changed since the request was made, so only the latest request updates the
 * screen. Non-empty listings are cached by stream id before being shown. An empty response or a
 * failure shows empty listings and leaves the cache untouched.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.EpgResponse
import com.garbevan.ultimate.network.LiveChannel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ShortEpgCallback(
    private val token: Int,
    private val activity: LiveChannelsActivity,
    private val streamId: Int,
    private val channel: LiveChannel,
) : Callback<EpgResponse> {
    override fun onResponse(call: Call<EpgResponse>, response: Response<EpgResponse>) {
        if (token != activity.epgRequestToken) return
        val epg = response.body()?.epg_listings.orEmpty()
        if (epg.isNotEmpty()) {
            activity.epgCache[streamId] = epg
            activity.applyEpgListings(channel, epg)
        } else {
            activity.applyEpgListings(channel, emptyList())
        }
    }

    override fun onFailure(call: Call<EpgResponse>, t: Throwable) {
        if (token != activity.epgRequestToken) return
        activity.applyEpgListings(channel, emptyList())
    }
}
