/*
 * Fetches the live channel list with a fallback. It first requests category "0", and if the result
 * holds no channel for the wanted categories, or the call fails, it repeats the request without a
 * category. The caller's callback receives exactly one outcome.
 */
package com.garbevan.ultimate.network

import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response

/**
 * A null set or a channel without category_id matches. An empty list always gives false.
 */
fun List<LiveChannel>.hasChannelsForCategories(categoryIds: Set<String>?) =
    any { channel ->
        val id = channel.category_id
        categoryIds == null || id == null || categoryIds.contains(id)
    }

/**
 * Requests category "0" first and falls back to the unfiltered request when that gives no
 * matching channels or fails without being cancelled.
 */
fun XtreamApi.enqueueAllLiveStreams(
    username: String,
    password: String,
    categoryIds: Set<String>?,
    callback: Callback<List<LiveChannel>>,
) {
    // The retry reports straight to the caller's callback, so at most one fallback happens.
    fun retryWithoutCategory() = getLiveStreams(username, password, null).enqueue(callback)
    getLiveStreams(username, password, "0").enqueue(object : Callback<List<LiveChannel>> {
        override fun onResponse(call: Call<List<LiveChannel>>, response: Response<List<LiveChannel>>) {
            val hasUseful = response.isSuccessful && (response.body().orEmpty()).hasChannelsForCategories(categoryIds)
            // A cancelled call passes its response on instead of retrying. For example, a
            // successful body whose channels all have category "7", when categoryIds is {"3"},
            // triggers the retry.
            if (hasUseful || call.isCanceled) callback.onResponse(call, response) else retryWithoutCategory()
        }

        override fun onFailure(call: Call<List<LiveChannel>>, error: Throwable) {
            if (call.isCanceled) callback.onFailure(call, error) else retryWithoutCategory()
        }
    })
}
