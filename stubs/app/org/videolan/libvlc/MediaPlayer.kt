/*
 * Stand-in of libVLC's MediaPlayer (see LibVLC.kt), a plain renderer that decodes and draws
 * nothing. play() opens the media over HTTP on its own thread, as libVLC does: a stream the server
 * doesn't serve reports EncounteredError; a served one is read with media3's extractors for its
 * length and audio tracks, then reports Playing (and Vout when views are attached). The time runs
 * with the clock while playing; EndReached comes when it reaches the length.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.Locale

@OptIn(UnstableApi::class)
class MediaPlayer(val libVLC: LibVLC) {
    fun interface EventListener {
        fun onEvent(event: Event)
    }

    /**
     * Only these six of libVLC's event types are ever emitted here. The library's Opening,
     * Buffering, TimeChanged, PositionChanged and LengthChanged events never come, so a listener
     * waiting on them hears nothing.
     */
    class Event(@JvmField val type: Int) {
        companion object {
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val Vout = 0x112
        }
    }

    class TrackDescription(@JvmField val id: Int, @JvmField val name: String?)

    private val handler = Handler(Looper.getMainLooper())
    private val endRunnable = Runnable { if (isPlaying && time >= length) end() }
    private var listener: EventListener? = null
    private var videoLayout: VLCVideoLayout? = null
    @Volatile private var media: Media? = null
    @Volatile private var opened = false
    @Volatile private var opening: Media? = null
    @Volatile private var hasVideo = false
    @Volatile private var startedAt = -1L
    private var position = 0L

    /**
     * These are plain stored values that change nothing here, whereas in libVLC setting the aspect
     * ratio or scale changes how the video fits its view.
     */
    var aspectRatio: String? = null
    var scale = 0f

    @Volatile
    var length = 0L
        private set
    val isPlaying: Boolean get() = startedAt >= 0
    val time: Long
        get() = if (startedAt < 0) position else (position + SystemClock.elapsedRealtime() - startedAt).let { if (length > 0) it.coerceAtMost(length) else it }
    @Volatile
    var audioTracks: Array<TrackDescription>? = null
        private set
    var audioTrack = -1
        private set

    /**
     * Only the layout is kept, for the Vout check in start. displayManager, subtitles and
     * textureView are ignored, whereas libVLC uses them to set up its video and subtitle surfaces.
     */
    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {
        videoLayout = layout
    }

    fun detachViews() {
        videoLayout = null
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setMedia(media: Media) {
        stop()
        this.media = media
        opened = false
        position = 0L
    }

    fun play() {
        val current = media ?: return
        if (opened) return start()
        if (opening === current) return
        opening = current
        Thread {
            val result = runCatching { open(current) }
            opening = null
            if (media !== current) return@Thread
            if (result.isFailure) return@Thread emit(Event.EncounteredError)
            opened = true
            handler.post { if (media === current) start() }
        }.start()
    }

    fun pause() {
        if (!isPlaying) return
        position = time
        startedAt = -1L
        handler.removeCallbacks(endRunnable)
        emit(Event.Paused)
    }

    fun stop() {
        if (media == null) return
        val wasPlaying = isPlaying
        startedAt = -1L
        handler.removeCallbacks(endRunnable)
        if (wasPlaying) emit(Event.Stopped)
    }

    fun release() {
        stop()
        media = null
        listener = null
    }

    fun setTime(time: Long): Long {
        position = if (length > 0) time.coerceIn(0L, length) else time.coerceAtLeast(0L)
        if (isPlaying) {
            startedAt = SystemClock.elapsedRealtime()
            scheduleEnd()
        }
        return position
    }

    /**
     * This only checks the id against the list that open built and records it. No audio is
     * switched, as it would be in libVLC, since nothing is decoded.
     */
    fun setAudioTrack(index: Int): Boolean {
        if (audioTracks?.any { it.id == index } != true) return false
        audioTrack = index
        return true
    }

    private fun start() {
        if (isPlaying) return
        if (length in 1..position) position = 0L
        startedAt = SystemClock.elapsedRealtime()
        scheduleEnd()
        emit(Event.Playing)
        if (hasVideo && videoLayout != null) emit(Event.Vout)
    }

    private fun end() {
        position = length
        startedAt = -1L
        emit(Event.EndReached)
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endRunnable)
        if (length > 0) handler.postDelayed(endRunnable, length - time)
    }

    private fun emit(type: Int) {
        listener?.onEvent(Event(type))
    }

    /** Reads the stream's container up to its track formats and length; throws when not served. */
    private fun open(media: Media) {
        val source = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).createDataSource()
        fun inputAt(position: Long): ExtractorInput {
            source.close()
            val size = source.open(DataSpec.Builder().setUri(media.uri).setPosition(position).build())
            return DefaultExtractorInput(source, position, if (size == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else position + size)
        }
        val formats = ArrayList<Format?>()
        var seekMap: SeekMap? = null
        var tracksEnded = false
        val output = object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput {
                val index = formats.size
                formats += null
                return object : TrackOutput {
                    private val scratch = ByteArray(4096)
                    override fun format(format: Format) { formats[index] = format }
                    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                        val read = input.read(scratch, 0, minOf(length, scratch.size))
                        if (read == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw java.io.EOFException()
                        return read
                    }
                    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
                    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
                }
            }
            override fun endTracks() { tracksEnded = true }
            override fun seekMap(map: SeekMap) { seekMap = map }
        }
        try {
            var input = inputAt(0)
            val extractor: Extractor? = DefaultExtractorsFactory().createExtractors().firstOrNull { candidate ->
                input.resetPeekPosition()
                runCatching { candidate.sniff(input) }.getOrDefault(false)
            }
            if (extractor != null) {
                input = inputAt(0)
                extractor.init(output)
                val holder = PositionHolder()
                while (!(tracksEnded && seekMap != null && formats.none { it == null }) && input.position < MAX_PROBE_BYTES) {
                    when (extractor.read(input, holder)) {
                        Extractor.RESULT_END_OF_INPUT -> break
                        Extractor.RESULT_SEEK -> input = inputAt(holder.position)
                    }
                }
            }
        } finally {
            source.close()
        }
        length = seekMap?.durationUs?.takeIf { it != C.TIME_UNSET }?.div(1000) ?: 0L
        hasVideo = formats.any { MimeTypes.isVideo(it?.sampleMimeType) }
        val audio = formats.filter { MimeTypes.isAudio(it?.sampleMimeType) }
        // As in libVLC, entry -1 disables the audio; the tracks follow, the first one playing.
        audioTracks = (listOf(TrackDescription(-1, "Disable")) + audio.mapIndexed { index, format ->
            val language = format?.language?.let { Locale(it).getDisplayLanguage(Locale.ENGLISH) }
            TrackDescription(index + 1, "Track ${index + 1}" + (language?.let { " - [$it]" } ?: ""))
        }).toTypedArray()
        audioTrack = if (audio.isEmpty()) -1 else 1
    }

    private companion object {
        const val MAX_PROBE_BYTES = 8L shl 20
    }
}
