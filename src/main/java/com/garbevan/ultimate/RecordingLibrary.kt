package com.garbevan.ultimate

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The reader side of the recordings that LiveStreamRecording writes: lists the .ts files of the
 * chosen removable folder, dates and sizes them, and deletes them.
 */
object RecordingLibrary {
    enum class Availability { NO_FOLDER, UNAVAILABLE, READY }

    data class RecordingEntry(val uri: Uri, val name: String, val sizeBytes: Long, val lastModified: Long)

    data class LoadResult(val availability: Availability, val entries: List<RecordingEntry>, val message: String)

    private val COLUMNS = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    )

    fun load(context: Context): LoadResult {
        val tree = LiveStreamRecording.selectedTree(context)
            ?: return LoadResult(Availability.NO_FOLDER, emptyList(), "Selecione a pasta do pendrive ou cartao SD onde ficam as gravacoes.")
        val unavailable = LoadResult(
            Availability.UNAVAILABLE,
            emptyList(),
            "Pasta de gravacoes indisponivel. Conecte o pendrive ou cartao SD, ou selecione a pasta novamente."
        )
        if (!LiveStreamRecording.isRemovableTree(tree) || !LiveStreamRecording.hasWritePermission(context, tree)) return unavailable
        // A removed device makes the query throw or answer null.
        val entries = runCatching {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            context.contentResolver.query(children, COLUMNS, null, null, null)?.use { cursor ->
                val found = mutableListOf<RecordingEntry>()
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1).orEmpty()
                    val mime = cursor.getString(4).orEmpty()
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) continue
                    if (!name.endsWith(".ts", ignoreCase = true) && mime != "video/mp2t") continue
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))
                    found += RecordingEntry(uri, name, cursor.getLong(2), cursor.getLong(3))
                }
                found
            }
        }.getOrNull() ?: return unavailable
        // Newest first.
        return LoadResult(Availability.READY, entries.sortedByDescending { effectiveTimestamp(it.name, it.lastModified) }, "")
    }

    /**
     * The start time that recordingFileName puts in the name ("<canal> - yyyy-MM-dd_HH-mm-ss.ts"),
     * else the file's own date; removable FAT media often keep a wrong one.
     */
    fun effectiveTimestamp(name: String, lastModified: Long): Long {
        val stamp = Regex("(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})\\.ts$", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)
        val parsed = stamp?.let { runCatching { SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).parse(it)?.time }.getOrNull() }
        return parsed ?: lastModified
    }

    fun formatSize(sizeBytes: Long): String = when {
        sizeBytes >= 1073741824L -> String.format(Locale.US, "%.1f GB", sizeBytes / 1073741824.0)
        sizeBytes >= 1048576L -> "${sizeBytes / 1048576} MB"
        else -> "${sizeBytes.coerceAtLeast(0L) / 1024} KB"
    }

    fun delete(context: Context, entry: RecordingEntry): Boolean =
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, entry.uri) }.getOrDefault(false)
}
