/*
 * Wraps another media data source and passes every call straight through, except that each chunk
 * returned by read is also handed to LiveStreamRecording.write. The recording receives bytes in
 * the same order the player consumes them.
 */
package com.garbevan.ultimate

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

internal class RecordingDataSource(private val upstream: DataSource) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long = upstream.open(dataSpec)

    // Every chunk read from the stream is also copied into the active recording.
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val bytesRead = upstream.read(buffer, offset, length)
        // End-of-input and zero-byte reads are skipped, so only real data is recorded.
        if (bytesRead != C.RESULT_END_OF_INPUT && bytesRead > 0) {
            LiveStreamRecording.write(buffer, offset, bytesRead)
        }
        return bytesRead
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> =
        upstream.responseHeaders

    override fun close() {
        upstream.close()
    }
}
