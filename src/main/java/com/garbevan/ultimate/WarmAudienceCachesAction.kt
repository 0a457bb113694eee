/*
 * When invoked, starts an async disk load of the live entry stored under cacheKey with a fixed
 * suffix, passing a callback that rebuilds missing audience caches for the login, preparation key
 * and cache key.
 */
package com.garbevan.ultimate

import android.content.Context

internal class WarmAudienceCachesAction(
    private val context: Context,
    private val cacheKey: String,
    private val login: ContentPreloadManager.LoginData,
    private val preparationKey: String,
) : () -> Unit {
    override fun invoke() = ContentDiskCache.loadLiveAsync(context, cacheKey + "|live_hot_v3_strict") {
        ContentPreloadManager.rebuildMissingAudienceCaches(context, login, preparationKey, cacheKey)
    }
}
