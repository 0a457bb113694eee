/*
 * Stores kids and hot ID sets for each key and content kind as binary files under filesDir. save
 * writes them and load reads them back. Each file starts with a format version, the source list
 * size and a hash of the source IDs. Because of that header, load returns null once the source
 * list changes in content or order. Every read or write error is swallowed: load returns null and
 * save simply stops.
 */
package com.garbevan.ultimate

import android.content.Context
import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Server-scoped cache of audience memberships. The embedded source signature
 * ties a cached file to the exact category source the membership was computed on.
 */
internal object AudienceIndexStore {
    enum class Kind(val fileName: String) {
        LIVE("live.audience"),
        MOVIES("movies.audience"),
        SERIES("series.audience"),
    }

    data class Membership(
        val kidsIds: Set<Int>,
        val hotIds: Set<Int>,
    )

    private const val CACHE_DIR = "garbevan_audience_indexes"
    private const val VERSION = 1
    private const val BUFFER_BYTES = 64 * 1024
    private const val MAX_IDS = 250_000

    fun load(
        context: Context,
        key: String,
        kind: Kind,
        sourceIds: List<Int>,
    ): Membership? = runCatching {
        val file = File(serverDir(context, key), kind.fileName)
        if (!file.exists()) return@runCatching null
        DataInputStream(file.inputStream().buffered(BUFFER_BYTES)).use { input ->
            require(input.readInt() == VERSION)
            require(input.readInt() == sourceIds.size)
            require(input.readLong() == signature(sourceIds))
            val kidsCount = input.readInt().requireCount()
            // A capacity of about count*4/3 keeps the set under HashSet's default 0.75 load
            // factor. For example, 3000 ids give a capacity of 4000, and the minimum is 16.
            val kids = HashSet<Int>((kidsCount * 4 / 3).coerceAtLeast(16))
            repeat(kidsCount) { kids += input.readInt() }
            val hotCount = input.readInt().requireCount()
            val hot = HashSet<Int>((hotCount * 4 / 3).coerceAtLeast(16))
            repeat(hotCount) { hot += input.readInt() }
            Membership(kids, hot)
        }
    }.getOrNull()

    fun save(
        context: Context,
        key: String,
        kind: Kind,
        sourceIds: List<Int>,
        kidsIds: Collection<Int>,
        hotIds: Collection<Int>,
    ) {
        runCatching {
            // Sets larger than MAX_IDS are refused here, because load would reject their counts
            // anyway.
            require(kidsIds.size <= MAX_IDS && hotIds.size <= MAX_IDS)
            val directory = serverDir(context, key).apply { mkdirs() }
            val target = File(directory, kind.fileName)
            // The data is written to a staging file first, so a write that fails partway leaves
            // the existing target untouched.
            val staging = File(directory, "${kind.fileName}.tmp")
            DataOutputStream(staging.outputStream().buffered(BUFFER_BYTES)).use { output ->
                output.writeInt(VERSION)
                output.writeInt(sourceIds.size)
                output.writeLong(signature(sourceIds))
                output.writeInt(kidsIds.size)
                kidsIds.forEach(output::writeInt)
                output.writeInt(hotIds.size)
                hotIds.forEach(output::writeInt)
            }
            if (target.exists()) target.delete()
            // If the rename fails, the staging file is copied over the target and then deleted.
            if (!staging.renameTo(target)) {
                staging.copyTo(target, overwrite = true)
                staging.delete()
            }
        }
    }

    fun clear(context: Context, key: String) {
        serverDir(context, key).deleteRecursively()
    }

    /**
     * Removes every key's folder, whereas clear removes only one.
     */
    fun clearAll(context: Context) {
        File(context.filesDir, CACHE_DIR).deleteRecursively()
    }

    private fun Int.requireCount(): Int {
        require(this in 0..MAX_IDS)
        return this
    }

    private fun signature(ids: List<Int>): Long {
        // Each id is mixed with its index, so the same ids in a different order normally give a
        // different signature. Long multiplication wraps on overflow.
        var result = -0x340d631b7bdddcdbL
        ids.forEachIndexed { index, id ->
            result = result xor ((id.toLong() shl 1) xor index.toLong())
            result *= 0x100000001b3L
        }
        return result
    }

    /**
     * The key's UTF-8 bytes are encoded as URL-safe Base64 without line wraps, so a key containing
     * slashes still maps to a single directory name.
     */
    private fun serverDir(context: Context, key: String): File {
        val digest = Base64.encodeToString(
            key.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
        return File(context.filesDir, "$CACHE_DIR/$digest")
    }
}
