/*
 * Clears cached content once whenever the schema version stored in private preferences differs
 * from CURRENT_SCHEMA_VERSION. ensureCompatible reads that version on the calling thread. If the
 * version matches, it only posts onComplete to the main thread. Otherwise a background thread
 * stops pending disk loads, clears the disk, preload and sync caches, stores the new version and
 * then posts onComplete. onComplete is posted on every path, even after a failed wipe, so callers
 * can hold startup until it runs.
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Versioned migration gate for poster/cache metadata.
 *
 * Existing installs may not have a schema key, so savedVersion=0 and the first
 * launch after this build clears poster/disk metadata once.
 */
object ContentCacheMigration {

    private const val PREFS = "garbevan_content_cache_schema"
    private const val KEY_SCHEMA_VERSION = "schema_version"
    const val CURRENT_SCHEMA_VERSION = 2
    private const val TAG = "ContentCacheMigration"

    /**
     * One worker thread runs migrations in the order they are submitted, so two calls never clear
     * the caches at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "garbevan-cache-migration").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    internal fun requiresMigration(savedVersion: Int): Boolean {
        // Any mismatch counts, including a saved version newer than this build: a saved 3 against
        // a current 2 also triggers a wipe.
        return savedVersion != CURRENT_SCHEMA_VERSION
    }

    fun ensureCompatible(context: Context, onComplete: () -> Unit) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getInt(KEY_SCHEMA_VERSION, 0)

        if (!requiresMigration(saved)) {
            Handler(Looper.getMainLooper()).post { onComplete() }
            return
        }

        executor.execute {
            try {
                // Stop pending async loads, then clear the disk cache, the
                // in-memory preload stores and the sync cache preferences.
                ContentDiskCache.invalidatePendingLoads()
                ContentDiskCache.clearAll(appContext)
                LivePreloadStore.cache.clear()
                MoviePreloadStore.cache.clear()
                MoviePreloadStore.loadingKeys.clear()
                SeriesPreloadStore.cache.clear()
                ContentPreloadManager.resetTransientStateForServerSwitch()
                appContext.getSharedPreferences("garbevan_sync_cache", Context.MODE_PRIVATE)
                    .edit().clear().commit()
                // The version is written only after every clear above has succeeded. An exception
                // jumps to the catch and skips this line, so the wipe runs again on the next call.
                prefs.edit().putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).commit()
                Log.i(TAG, "Content cache migrated from schema $saved to $CURRENT_SCHEMA_VERSION")
            } catch (t: Throwable) {
                Log.e(TAG, "Content cache migration failed", t)
            }
            // This is reached after both success and failure, so the caller is always released.
            Handler(Looper.getMainLooper()).post { onComplete() }
        }
    }
}
