package com.garbevan.ultimate

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.exoplayer.ExoPlayer
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {

    companion object {
        private const val ALTERNATIVE_OFFER_DELAY_MS = 15_000L

        fun resetInitialOpenAfterServerSwitch(
            serverName: String
        ) {
            val normalizedServer =
                ServerRegistry.normalizeServerName(serverName)
            if (normalizedServer.isBlank()) return

            // Keys are matched by prefix, so every session stored under this server is cleared. A
            // blank name would match every key under startsWith, which is why it returns early
            // above.
            synchronized(openedNormalChannelSessions) {
                openedNormalChannelSessions.removeAll {
                    it.startsWith(normalizedServer)
                }
            }
        }
    }

    private lateinit var txtActiveChannel: TextView
    private lateinit var txtLiveMaintenance: TextView
    private lateinit var playerFrame: FrameLayout

    private val playbackHealthHandler = Handler(Looper.getMainLooper())

    private var awaitingChannelReady = false
    private var currentChannelReachedReady = false
    private var currentPlayingChannelKey: String? = null

    private var finalizedPlaybackFailureKey: String? = null

    private var player: ExoPlayer? = null

    private var playbackOfferRunnable: Runnable? = null
    private var playbackRecoveryRunnable: Runnable? = null
    private var playbackStabilityRunnable: Runnable? = null
    private var playbackStallRunnable: Runnable? = null
    private var formatFallbackNoticeChannelKey: String? = null
    private var dnsFallbackNoticeChannelKey: String? = null
    private var playbackRecoveryToast: Toast? = null

    var allChannels: List<LiveChannel> = emptyList()
    var currentChannels: List<LiveChannel> = emptyList()
    private var selectedChannel = 0

    private var currentStreamUrl = ""
    private var currentStreamExtension = "m3u8"
    private var sameStreamRetryCount = 0
    private var triedTsFallbackForCurrentChannel = false

    private var automaticAudioSelectionPending = false
    private val attemptedPlaybackDns = linkedSetOf<String>()
    private var playbackFallbackInProgress = false

    private fun cancelPendingPlaybackRecovery() {
        playbackRecoveryRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackRecoveryRunnable = null
        playbackFallbackInProgress = false
    }

    // Reloads the same stream URL after a delay, unless the user has moved on meanwhile.
    private fun restartCurrentStream(
        delayMs: Long
    ) {
        val expectedChannelKey =
            currentPlayingChannelKey ?: return

        val expectedStreamUrl =
            currentStreamUrl
                .takeIf { it.isNotBlank() }
                ?: return

        cancelPendingPlaybackRecovery()
        cancelPlaybackStallCheck()

        currentChannelReachedReady = false
        awaitingChannelReady = true
        // Set after the cancel above, which clears it. While the delay runs,
        // handlePlaybackConnectionIssue ignores further errors.
        playbackFallbackInProgress = true
        // This must run before the new runnable is posted below. It cancels
        // playbackRecoveryRunnable, so posting first would cancel the restart just scheduled.
        scheduleAlternativeServerOffer(
            expectedChannelKey
        )

        val runnable = Runnable {
            // The user may have changed channel or URL during the delay. Clearing the flag lets
            // later errors be handled again.
            if (
                isFinishing ||
                isDestroyed ||
                currentPlayingChannelKey !=
                    expectedChannelKey ||
                currentStreamUrl !=
                    expectedStreamUrl
            ) {
                playbackFallbackInProgress = false
                return@Runnable
            }

            runCatching {
                initializeLivePlayer()

                val livePlayer =
                    player
                        ?: error("Player indisponivel")

                livePlayer.playWhenReady = true

                // Cleared while the old media is replaced and set again only once the new item is
                // in place before prepare.
                automaticAudioSelectionPending = false
                AudioTrackPolicy.resetForNewMedia(
                    livePlayer
                )

                livePlayer.setMediaItem(
                    liveMediaItem(
                        expectedStreamUrl
                    ),
                    true
                )

                automaticAudioSelectionPending = true
                livePlayer.prepare()

                schedulePlaybackHealthCheck()
            }.onFailure {
                // Cleared before the call, because handlePlaybackConnectionIssue returns at once
                // while the flag is true.
                playbackFallbackInProgress = false
                handlePlaybackConnectionIssue()
            }.onSuccess {
                playbackFallbackInProgress =
                    false
            }
        }

        playbackRecoveryRunnable = runnable
        playbackHealthHandler.postDelayed(
            runnable,
            delayMs
        )
    }

    // Marks the channel as failed if it still has not become ready when the timer fires.
    private fun scheduleAlternativeServerOffer(
        channelKey: String
    ) {
        // Every pending timer from the previous attempt is dropped, so only this offer timer stays
        // armed.
        playbackOfferRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackRecoveryRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackStallRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        playbackStabilityRunnable?.let {
            playbackHealthHandler.removeCallbacks(it)
        }

        val runnable = Runnable {
            // Reaching ready or switching channel during the 15 s turns this into a no-op.
            if (!awaitingChannelReady) {
                return@Runnable
            }

            if (
                currentPlayingChannelKey !=
                    channelKey
            ) {
                return@Runnable
            }

            finalizeCurrentChannelFailure(
                channelKey
            )
        }

        playbackOfferRunnable = runnable
        playbackHealthHandler.postDelayed(
            runnable,
            ALTERNATIVE_OFFER_DELAY_MS
        )
    }

    private fun finalizeCurrentChannelFailure(
        channelKey: String
    ) {
        if (!awaitingChannelReady) return
        if (currentPlayingChannelKey != channelKey) return
        // One failure is recorded per channel key, even if several timers reach this point.
        if (finalizedPlaybackFailureKey == channelKey) return

        finalizedPlaybackFailureKey = channelKey
        showChannelMaintenance()
        // Focus is captured before the offer is shown so it can be put back after the offer is
        // dismissed.
        val restoreFocusView =
            currentFocus

        val decision =
            PlaybackFailureTracker.recordFailure(
                this,
                "channels",
                channelKey
            )

        if (!decision.shouldOfferSwitch) return

        SystemHealthAlertManager.showPlaybackFailureOffer(
            this,
            "channels"
        ) {
            // The callback can run after the activity has finished, so focus is only restored
            // while it is alive.
            if (
                !isFinishing &&
                !isDestroyed
            ) {
                restoreFocusView
                    ?.takeIf {
                        it.isFocusable &&
                            it.visibility ==
                                View.VISIBLE
                    }
                    ?.requestFocus()
            }
        }
    }

    private fun showChannelMaintenance() {
        val theme =
            GarbevanTheme.current(this)

        txtLiveMaintenance.text =
            PlaybackFailureTracker.maintenanceMessage(
                "channels"
            )

        txtLiveMaintenance.background =
            GradientDrawable().apply {
                cornerRadius =
                    dpToPx(8).toFloat()

                setColor(
                    Color.parseColor("#DD050806")
                )

                setStroke(
                    dpToPx(2),
                    theme.color(
                        theme.focus
                    )
                )
            }

        txtActiveChannel.visibility =
            View.GONE

        txtLiveMaintenance.visibility =
            View.VISIBLE
    }

    private fun hideChannelMaintenance() {
        txtLiveMaintenance.visibility =
            View.GONE
    }

    // Recovery order: retry the same stream once, then switch between m3u8 and ts,
    // then move on to the next DNS of the server.
    private fun handlePlaybackConnectionIssue() {
        // Reentry guard. A restart or DNS switch is already pending.
        if (playbackFallbackInProgress) return

        val login = getLoginData() ?: return

        // Each new issue restarts the 15 s window, so the failure is finalized 15 s after the
        // latest issue.
        currentPlayingChannelKey?.let {
            scheduleAlternativeServerOffer(it)
        }

        if (
            sameStreamRetryCount < 1 &&
            currentStreamUrl.isNotBlank()
        ) {
            // Only one same-URL retry is made. The count is reset when the format changes, so each
            // format gets its own retry.
            sameStreamRetryCount++
            restartCurrentStream(650)
            return
        }

        // The format is switched once per channel: m3u8 becomes ts, and any other extension
        // becomes m3u8.
        if (
            !triedTsFallbackForCurrentChannel &&
            selectedChannel in currentChannels.indices
        ) {
            // Recording is stopped before the stream URL changes under it.
            if (LiveStreamRecording.isRecording()) {
                stopLiveRecording(showConfirmation = true)
            }

            triedTsFallbackForCurrentChannel = true
            currentStreamExtension =
                if (
                    currentStreamExtension.equals(
                        "m3u8",
                        ignoreCase = true
                    )
                ) {
                    "ts"
                } else {
                    "m3u8"
                }

            val channel =
                currentChannels[selectedChannel]

            // With no stream_id nothing is played, and the return below still skips the DNS step
            // on this call.
            channel.stream_id?.let { id ->
                val url =
                    "${login.baseUrl}/live/${login.username}/" +
                        "${login.password}/$id.$currentStreamExtension"

                currentStreamUrl = url
                sameStreamRetryCount = 0
                currentChannelReachedReady = false
                awaitingChannelReady = true
                txtActiveChannel.text =
                    "Abrindo • ${activeChannelLabel(channel)}"
                showActiveChannelLabel()

                showPlaybackRecoveryNotice(
                    currentPlayingChannelKey,
                    formatFallback = true,
                    message =
                        "Sinal instavel. Tentando formato alternativo..."
                )

                runCatching {
                    initializeLivePlayer()
                    player?.playWhenReady = true
                    automaticAudioSelectionPending = false
                    player?.let { AudioTrackPolicy.resetForNewMedia(it) }
                    player?.setMediaItem(liveMediaItem(url), true)
                    automaticAudioSelectionPending = true
                    player?.prepare()
                    schedulePlaybackHealthCheck()
                }.onFailure {
                    // triedTsFallbackForCurrentChannel is already true and the retry count is 0,
                    // so this leads to a same-URL retry and then the DNS step. It does not loop on
                    // format switching.
                    handlePlaybackConnectionIssue()
                }
            }

            return
        }
        // With fewer than two DNS entries there is no alternative to try.
        if (ServerRegistry.getDnsCount(this, login.server) < 2) return

        attemptedPlaybackDns.add(PanelConfigManager.normalizeUrl(login.baseUrl))
        // Each distinct base URL is recorded. For example, with 3 DNS entries, the third recorded
        // URL stops the rotation.
        if (attemptedPlaybackDns.size >= ServerRegistry.getDnsCount(this, login.server)) {
            playbackFallbackInProgress = false
            return
        }

        playbackFallbackInProgress = true
        if (!ServerRegistry.switchToNextDns(this, login.server)) {
            playbackFallbackInProgress = false
            return
        }

        showPlaybackRecoveryNotice(
            currentPlayingChannelKey,
            formatFallback = false,
            message = "Conexao instavel. Tentando alternativa..."
        )

        player?.stop()
        // Clearing the key turns pending runnables that compare against the old key into no-ops.
        currentPlayingChannelKey = null
        // The list may change during the delay, so the index is checked again when the runnable
        // runs.
        val restoredIndex =
            selectedChannel.takeIf { it in currentChannels.indices } ?: 0

        // The flag stays set for 700 ms so that errors from the stopped player are ignored.
        playerFrame.postDelayed({
            playbackFallbackInProgress = false
            if (restoredIndex in currentChannels.indices) {
                playChannelAt(
                    position = restoredIndex,
                    fullscreenIfSame = false,
                    saveAsLast = true
                )
            }
        }, 700)
    }

    private fun currentPlayingChannel(): LiveChannel? {
        val key = currentPlayingChannelKey ?: return null
        // The filtered list is searched first, and the full list is used when a filter hides the
        // channel.
        return currentChannels.firstOrNull { channelKey(it) == key }
            ?: allChannels.firstOrNull { channelKey(it) == key }
    }

    // Shows each kind of recovery notice at most once per channel.
    private fun showPlaybackRecoveryNotice(
        channelKey: String?,
        formatFallback: Boolean,
        message: String
    ) {
        if (channelKey == null) return

        if (formatFallback) {
            if (formatFallbackNoticeChannelKey == channelKey) return
            formatFallbackNoticeChannelKey = channelKey
        } else {
            if (dnsFallbackNoticeChannelKey == channelKey) return
            dnsFallbackNoticeChannelKey = channelKey
        }

        // The previous notice is cancelled so toasts do not queue up behind each other.
        playbackRecoveryToast?.cancel()
        playbackRecoveryToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also {
            it.show()
        }
    }
}
