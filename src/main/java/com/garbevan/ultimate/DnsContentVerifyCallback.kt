/*
 * Verifies one DNS candidate in two stages before committing to it. First the live categories must
 * be non-empty, then a live-streams fetch for those category ids must return channels for them.
 * Every failure point calls tryPreloadDns with nextDnsIndex, so the candidates are tried in order.
 * Only a verified candidate is saved as the active DNS and passed on to preloadWithApi, which
 * reuses the categories and channels already fetched instead of requesting them again.
 */
package com.garbevan.ultimate

import android.content.Context
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.XtreamApi
import com.garbevan.ultimate.network.enqueueAllLiveStreams
import com.garbevan.ultimate.network.hasChannelsForCategories
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Confere se o DNS entrega canais ao vivo para as categorias recebidas antes de usá-lo;
 * caso contrário, tenta o próximo DNS.
 */
internal class DnsContentVerifyCallback(
    private val context: Context,
    private val login: ContentPreloadManager.LoginData,
    private val showProgress: Boolean,
    private val refreshExisting: Boolean,
    private val nextDnsIndex: Int,
    private val api: XtreamApi,
    private val baseUrl: String
) : Callback<List<Category>> {
    override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
        val liveCategories = response.body().orEmpty()
        // A null body becomes an empty list, so a successful response with no categories is
        // treated the same as a failed one.
        if (!response.isSuccessful || liveCategories.isEmpty()) {
            ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
            return
        }

        // Collecting the ids into a set removes duplicates, and the same set is later used to
        // check that the channel list covers these categories.
        val categoryIds = liveCategories.map { it.category_id }.toSet()
        api.enqueueAllLiveStreams(
            login.username,
            login.password,
            categoryIds,
            object : Callback<List<LiveChannel>> {
                override fun onResponse(
                    call: Call<List<LiveChannel>>,
                    streamResponse: Response<List<LiveChannel>>
                ) {
                    // A newer preload for this login may have started while the streams were
                    // loading. The stale one is discarded here, so it neither saves the DNS nor
                    // moves on to the next candidate.
                    if (!ContentPreloadManager.isLatestPreload(login)) {
                        ContentPreloadManager.discardObsoletePreload(login)
                        return
                    }
                    val hasCatalog = streamResponse.isSuccessful &&
                        streamResponse.body().orEmpty().hasChannelsForCategories(categoryIds)
                    if (hasCatalog) {
                        // The verified base URL is copied into the login, so the saved DNS and the
                        // preload both use this candidate.
                        val preparedLogin = login.copy(baseUrl = baseUrl)
                        ContentPreloadManager.saveActiveDns(context, preparedLogin)
                        ContentPreloadManager.preloadWithApi(
                            context = context,
                            api = api,
                            login = preparedLogin,
                            showProgress = showProgress,
                            refreshExisting = refreshExisting,
                            verifiedLiveCategories = liveCategories,
                            verifiedLiveChannels = streamResponse.body().orEmpty()
                        )
                    } else {
                        ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
                    }
                }

                override fun onFailure(call: Call<List<LiveChannel>>, t: Throwable) {
                    ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
                }
            }
        )
    }

    override fun onFailure(call: Call<List<Category>>, t: Throwable) {
        ContentPreloadManager.tryPreloadDns(context, login, showProgress, refreshExisting, nextDnsIndex)
    }
}
