/*
 * Loads the live-channel catalog in two network steps: the category list arrives here, then every
 * category id is handed to enqueueAllLiveStreams, whose single callback receives the combined
 * channel list. A successful second step passes the categories, the channels and the caller's
 * onDone to ContentPreloadManager.processLiveCatalog, which then owns completion reporting. Each
 * of the four failure paths (bad category response, category request failure, bad channel
 * response, channel request failure) does the same three steps in the same order: report progress
 * 35, dispatch the live-ready callbacks for login.requestKey, then call onDone(false).
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.XtreamApi
import com.garbevan.ultimate.network.enqueueAllLiveStreams
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveCallback(
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit,
    private val api: XtreamApi,
    private val context: Context
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        // A successful status with a null body is treated as a failure, because there are then no
        // category ids to request.
        val liveCategories = response.body()
        if (response.isSuccessful && liveCategories != null) {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 14, "Baixando canais")
            api.enqueueAllLiveStreams(
                username = login.username,
                password = login.password,
                categoryIds = liveCategories.map { it.category_id }.toSet(),
                callback = object : Callback<List<LiveChannel>> {
                    override fun onResponse(
                        call: Call<List<LiveChannel>>,
                        response: Response<List<LiveChannel>>
                    ) {
                        val channels = response.body()
                        if (response.isSuccessful && channels != null) {
                            ContentPreloadManager.processLiveCatalog(context, login, liveCategories, channels, showProgress, onDone)
                        } else {
                            ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
                            // Live-ready callbacks for this request key fire even on failure, and
                            // they fire before onDone(false).
                            ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
                            onDone(false)
                        }
                    }

                    override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                        ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
                        ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
                        onDone(false)
                    }
                }
            )
        } else {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
            ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
            onDone(false)
        }
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 35, "Canais indisponiveis")
        ContentPreloadManager.dispatchLiveReadyCallbacks(login.requestKey)
        onDone(false)
    }
}
