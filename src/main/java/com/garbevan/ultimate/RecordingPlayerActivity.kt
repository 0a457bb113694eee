/*
 * Plays a recorded MPEG transport stream from a content URI in full screen and keeps the screen
 * on. onCreate checks the intent's URI and title, and finishes early if the input is bad. onStart
 * builds an ExoPlayer and onStop releases it. playbackPosition carries the last position between
 * the two, so playback resumes when the activity comes back. Playback errors open one dialog, and
 * both of its buttons close the activity.
 */
package com.garbevan.ultimate

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class RecordingPlayerActivity : GarbevanActivity() {

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private var recordingUri: Uri? = null
    /**
     * Written by releasePlayer and read by initializePlayer; 0 means start from the beginning.
     */
    private var playbackPosition: Long = 0L
    /**
     * Stops a second dialog from opening for each further error; reset when the dialog is
     * dismissed.
     */
    private var errorDialogVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recording_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val uri = intent.getStringExtra(EXTRA_RECORDING_URI)
            ?.takeIf { it.isNotBlank() }
            ?.let(Uri::parse)
        // Only content URIs pass, with the scheme compared case-insensitively. A missing or blank
        // extra, or a file URI, ends the activity before playerView is assigned, which is why
        // onStart checks recordingUri.
        if (uri == null || uri.scheme.equals(ContentResolver.SCHEME_CONTENT, true).not()) {
            Toast.makeText(this, "Gravacao invalida", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        recordingUri = uri

        playerView = findViewById(R.id.recordingPlayerView)
        // Strips one ".ts" or ".TS" suffix for display, so "match.ts" shows as "match", while
        // ".Ts" is kept.
        findViewById<TextView>(R.id.txtRecordingPlayerTitle).text =
            intent.getStringExtra(EXTRA_RECORDING_TITLE).orEmpty()
                .removeSuffix(".ts")
                .removeSuffix(".TS")
        findViewById<Button>(R.id.btnBackRecordingPlayer).setOnClickListener { finish() }

        hideSystemUi()
    }

    override fun onStart() {
        super.onStart()
        if (recordingUri != null) {
            initializePlayer()
        }
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    private fun initializePlayer() {
        // Repeated onStart calls without a release in between reuse the existing player instead of
        // building another.
        if (player != null) return

        val dataSourceFactory = DefaultDataSource.Factory(this)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val nextPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        nextPlayer.addListener(
            object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    showPlaybackError()
                }
            }
        )
        player = nextPlayer
        playerView.player = nextPlayer

        // The MIME type is set to MPEG-TS rather than left for the factory to infer from the URI.
        nextPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(recordingUri!!)
                .setMimeType(MimeTypes.VIDEO_MP2T)
                .build()
        )
        nextPlayer.prepare()
        // Seeks only when an earlier release saved a position.
        if (playbackPosition > 0L) {
            nextPlayer.seekTo(playbackPosition)
        }
        nextPlayer.playWhenReady = true
        playerView.requestFocus()
    }

    private fun releasePlayer() {
        val currentPlayer = player ?: return
        // Clamped so a negative position is stored as 0, and the next start then skips the seek.
        playbackPosition = currentPlayer.currentPosition.coerceAtLeast(0L)
        // Detaches the view before release so it never holds a released player.
        playerView.player = null
        currentPlayer.release()
        player = null
    }

    private fun showPlaybackError() {
        if (errorDialogVisible || isFinishing || isDestroyed) return
        errorDialogVisible = true
        GarbevanMessageDialog.show(
            this,
            "Gravacao indisponivel",
            "Nao foi possivel reproduzir o arquivo. Verifique se o pendrive " +
                "ou cartao SD continua conectado.",
            "VOLTAR",
            "FECHAR",
            { finish() },
            { finish() }
        ).setOnDismissListener {
            errorDialogVisible = false
        }
    }

    private fun hideSystemUi() {
        // These flags can be cleared, so they are reapplied whenever the window regains focus.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    companion object {
        const val EXTRA_RECORDING_URI = "recording_uri"
        const val EXTRA_RECORDING_TITLE = "recording_title"
    }
}
