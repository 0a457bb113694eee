/*
 * Second step of the live preload. It takes the stream list and hands it, along with the
 * categories from the first step, to ContentPreloadManager.processLiveCatalog.
 */
package com.garbevan.ultimate

import android.content.Context

import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Second live step: receives the streams together with the categories fetched earlier.
 */
internal class PreloadLiveCategoriesCallback(
    private val showProgress: Boolean,
    private val login: ContentPreloadManager.LoginData,
    private val onDone: (Boolean) -> Unit,
    private val context: Context,
    private val categories: List<Category>
) : Callback<List<LiveChannel>> {

    override fun onResponse(call: Call<List<LiveChannel>>, response: Response<List<LiveChannel>>) {
        val channels = response.body()
        // An error status or a null body ends the live preload the same way as a transport
        // failure.
        if (!response.isSuccessful || channels == null) {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
            // The live-ready callbacks for this requestKey are released even on failure, so
            // callers waiting on them are not left pending.
            ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
            onDone(false)
            return
        }

        // onDone is passed on here, so this callback does not call it on success;
        // processLiveCatalog decides when and with what result.
        ContentPreloadManager.processLiveCatalog(
            context,
            login,
            categories,
            channels,
            showProgress,
            onDone
        )
    }

    /**
     * A transport failure takes the same path as a bad response: 35 percent, the ready callbacks
     * dispatched, and onDone(false).
     */
    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
        ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
        onDone(false)
    }
}
