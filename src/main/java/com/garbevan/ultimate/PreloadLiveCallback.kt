/*
 * First step of the live preload: it handles the category list and, on success, requests the live
 * streams. Every failure path, whether an HTTP error, a null body or a transport failure, does the
 * same three things: it reports 35 percent as unavailable, releases the live-ready callbacks
 * waiting on this login's requestKey, and calls onDone(false).
 */
package com.garbevan.ultimate

import android.content.Context

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.XtreamApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PreloadLiveCallback(
    private val showProgress: Boolean,
    private val login: ContentPreloadManager.LoginData,
    private val onDone: (Boolean) -> Unit,
    private val api: XtreamApi,
    private val context: Context
) : Callback<List<Category>> {

    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        val categories = response.body()
        // A successful status with a null body is treated as a failure, so later steps never see
        // null categories.
        if (!response.isSuccessful || categories == null) {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
            ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
            onDone(false)
            return
        }

        ContentPreloadManager.notifyProgressIfVisible(showProgress, 14, "Baixando canais")
        // The categories are carried into the next callback, which needs them together with the
        // streams.
        api.getLiveStreams(login.username, login.password, "0")
            .enqueue(PreloadLiveCategoriesCallback(showProgress, login, onDone, context, categories))
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
        ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
        onDone(false)
    }
}
