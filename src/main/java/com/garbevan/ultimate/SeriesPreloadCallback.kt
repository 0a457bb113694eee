/*
 * Handles the series-category step of a content preload and chains it to the series-streams step.
 * An unsuccessful response, a null body or a network failure reports progress 99 and ends with
 * onDone(false). Otherwise progress 74 is reported and a streams request is enqueued. Its
 * SeriesResponseCallback carries the same login, flag, onDone, key and context plus the fetched
 * categories, so onDone is left for that callback to call.
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.XtreamApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SeriesPreloadCallback(
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val onDone: (Boolean) -> Unit,
    private val api: XtreamApi,
    private val key: String,
    private val context: Context
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        val seriesResponse = response.body()
        // A null body counts as a failure even when the status code is successful.
        if (!response.isSuccessful || seriesResponse == null) {
            ContentPreloadManager.notifyProgressIfVisible(showProgress, 99, "Series indisponiveis")
            onDone(false)
            return
        }

        ContentPreloadManager.notifyProgressIfVisible(showProgress, 74, "Baixando series")
        api.getSeries(login.username, login.password)
            .enqueue(
                SeriesResponseCallback(
                    login = login,
                    showProgress = showProgress,
                    onDone = onDone,
                    categories = seriesResponse,
                    key = key,
                    context = context
                )
            )
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
        ContentPreloadManager.notifyProgressIfVisible(showProgress, 99, "Series indisponiveis")
        onDone(false)
    }
}
