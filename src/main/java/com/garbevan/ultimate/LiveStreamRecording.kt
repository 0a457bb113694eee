/*
 * Records a live MPEG-TS stream into a file on a removable storage volume that the user picks
 * through the Storage Access Framework. The picked tree URI is kept in shared preferences along
 * with persisted read/write grants. start creates the document and opens a buffered stream, write
 * appends incoming bytes once the first transport packet boundary is found, and stop flushes and
 * closes the stream. All recording state sits in this singleton behind one lock, so only one
 * recording can run at a time. Failures from write or stop stay in lastFailure until
 * consumeFailure reads and clears them.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.BufferedOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LiveStreamRecording {
    data class StartResult(
        val started: Boolean,
        val fileName: String = "",
        val message: String = ""
    )

    data class StopResult(
        val fileName: String,
        val bytesWritten: Long,
        val saved: Boolean,
        val message: String = ""
    )

    private const val PREFS = "garbevan_recording"
    private const val KEY_TREE_URI = "removable_tree_uri"
    private const val MIME_MPEG_TS = "video/mp2t"

    /**
     * Guards active and lastFailure; every method that reads or writes either of them synchronizes
     * on it.
     */
    private val lock = Any()
    private var active: ActiveRecording? = null
    private var lastFailure: String? = null

    fun selectedTree(context: Context): Uri? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, null)
            ?.let { Uri.parse(it) }
    }

    fun forgetTree(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TREE_URI)
            .apply()
    }

    /**
     * Trees that are not removable are refused before any grant is taken. Any exception from
     * takePersistableUriPermission, such as a SecurityException when the picker gave no
     * persistable grant, returns false and leaves the stored URI unchanged.
     */
    fun saveTree(context: Context, treeUri: Uri): Boolean {
        if (!isRemovableTree(treeUri)) return false
        return runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TREE_URI, treeUri.toString())
                .apply()
            true
        }.getOrDefault(false)
    }

    fun hasWritePermission(context: Context, treeUri: Uri): Boolean {
        return context.contentResolver.persistedUriPermissions.any { permission ->
            permission.uri == treeUri && permission.isWritePermission
        }
    }

    fun isRemovableTree(treeUri: Uri): Boolean {
        // Only the external storage documents provider is accepted; its tree document ids start
        // with a volume id followed by ':'.
        if (treeUri.authority != "com.android.externalstorage.documents") return false
        val documentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
            ?: return false
        return isRemovableDocumentId(documentId)
    }

    /**
     * For example, "primary:Movies" gives "primary" and is refused, while "ABCD-1234:TV" is
     * accepted. An id with no ':' uses the whole string as the volume id.
     */
    internal fun isRemovableDocumentId(documentId: String): Boolean {
        val volumeId = documentId.substringBefore(':').trim()
        return volumeId.isNotBlank() &&
            !volumeId.equals("primary", ignoreCase = true) &&
            !volumeId.equals("home", ignoreCase = true)
    }

    fun start(
        context: Context,
        treeUri: Uri,
        channelName: String,
        now: Date = Date()
    ): StartResult = synchronized(lock) {
        // A second start while a recording runs fails and leaves the running recording untouched.
        if (active != null) {
            return StartResult(false, message = "Ja existe uma gravacao em andamento")
        }
        // The persisted grant is checked again here, so a saved tree whose write grant is gone is
        // refused.
        if (!isRemovableTree(treeUri) || !hasWritePermission(context, treeUri)) {
            return StartResult(false, message = "Selecione novamente a pasta do pendrive ou cartao SD")
        }

        val fileName = recordingFileName(channelName, now)
        // The file is created at the tree root, and an exception or a null URI turns into a failed
        // start.
        val fileUri = runCatching {
            DocumentsContract.createDocument(
                context.contentResolver,
                DocumentsContract.buildDocumentUriUsingTree(
                    treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)
                ),
                MIME_MPEG_TS,
                fileName
            )
        }.getOrNull() ?: return StartResult(
            false,
            message = "Nao foi possivel criar o arquivo no dispositivo externo"
        )

        // The 256 KiB buffer batches the small stream chunks; when no stream can be opened, the
        // new document is deleted so no empty file is left behind.
        val output = runCatching {
            context.contentResolver.openOutputStream(fileUri, "w")
                ?.buffered(256 * 1024)
        }.getOrNull()

        if (output == null) {
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, fileUri) }
            return StartResult(false, message = "Nao foi possivel gravar no dispositivo externo")
        }

        // A successful start drops any failure left over from an earlier recording that was never
        // consumed.
        lastFailure = null
        active = ActiveRecording(fileName, fileUri, output)
        return StartResult(true, fileName = fileName)
    }

    fun stop(): StopResult? = synchronized(lock) {
        // active is cleared before flushing, so the recording is released even if flush or close
        // fails, and later write calls discard their data.
        val recording = active ?: return null
        active = null
        var closeFailure: String? = null
        // If flush fails, close is tried once and its error ignored. The finally block closes only
        // after a successful flush, so close never runs twice, and a failing close still marks the
        // file as not saved.
        try {
            recording.output.flush()
        } catch (_: IOException) {
            closeFailure = "O dispositivo foi removido antes de concluir a gravacao"
            try {
                recording.output.close()
            } catch (_: IOException) {
            }
        } finally {
            if (closeFailure == null) {
                try {
                    recording.output.close()
                } catch (_: IOException) {
                    closeFailure = "O dispositivo foi removido antes de concluir a gravacao"
                }
            }
        }
        if (closeFailure != null) {
            lastFailure = closeFailure
        }
        // bytesWritten counts bytes handed to the buffered stream, so it can be non-zero even when
        // saved is false.
        StopResult(
            fileName = recording.fileName,
            bytesWritten = recording.bytesWritten,
            saved = closeFailure == null,
            message = closeFailure.orEmpty()
        )
    }

    fun isRecording(): Boolean = synchronized(lock) {
        active != null
    }

    fun bytesWritten(): Long = synchronized(lock) {
        active?.bytesWritten ?: 0L
    }

    fun consumeFailure(): String? = synchronized(lock) {
        val failure = lastFailure
        lastFailure = null
        failure
    }

    internal fun write(buffer: ByteArray, offset: Int, length: Int) {
        if (length <= 0) return
        synchronized(lock) {
            val recording = active ?: return
            try {
                // Until the first sync pair is found, every chunk is scanned and chunks without
                // one are dropped whole. For example, offset 0 and length 1000 with sync at 10
                // write 990 bytes from index 10. After that, chunks are written from their offset.
                val safeOffset = if (recording.alignedToTransportPacket) {
                    offset
                } else {
                    findTransportStreamSync(buffer, offset, length) ?: return
                }
                recording.alignedToTransportPacket = true
                val safeLength = offset + length - safeOffset
                recording.output.write(buffer, safeOffset, safeLength)
                recording.bytesWritten += safeLength
            } catch (_: IOException) {
                runCatching { recording.output.close() }
                active = null
                lastFailure = "A gravacao parou: verifique o pendrive ou cartao SD"
            }
        }
    }

    // Procura um byte de sincronismo MPEG-TS (0x47) seguido de outro 188 bytes depois.
    internal fun findTransportStreamSync(buffer: ByteArray, offset: Int, length: Int): Int? {
        // last is the highest index whose byte 188 ahead still lies before end; offset 0 and
        // length 400 give end 400 and last 211, since 211 + 188 = 399. With fewer than 189 bytes
        // no index passes the check and the result is null.
        val end = (offset + length).coerceAtMost(buffer.size)
        val last = (end - 189).coerceAtLeast(offset)
        for (index in offset..last) {
            if (buffer[index] == 0x47.toByte() && index + 188 < end && buffer[index + 188] == 0x47.toByte()) {
                return index
            }
        }
        return null
    }

    internal fun recordingFileName(channelName: String, now: Date): String {
        // Characters that file names cannot hold become '_', runs of whitespace collapse to one
        // space, and the result is cut to 70 characters, with "Canal" used when it is blank. For
        // example, "News/24h" becomes "News_24h - <timestamp>.ts".
        val safeName = channelName.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), " ")
            .take(70)
            .ifBlank { "Canal" }
        // Locale.US keeps digits ASCII on any device locale, and the pattern has no ':'
        // characters. The time comes from the default time zone.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(now)
        return "$safeName - $timestamp.ts"
    }

    /**
     * The mutable fields change only inside write, which holds the lock.
     */
    private data class ActiveRecording(
        val fileName: String,
        val fileUri: Uri,
        val output: BufferedOutputStream,
        var bytesWritten: Long = 0L,
        var alignedToTransportPacket: Boolean = false
    )
}
